// Stand-in for MuPDF's MuPDFCore, the native PDF engine of the reader's PDF pages (no registry serves MuPDF): draws pages with Android's PdfRenderer where the platform has it working, else reads the page count and page sizes from the file and draws blank white pages of that size.
package com.zallato.reader.view.book;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

	private ParcelFileDescriptor file;
	private PdfRenderer renderer;
	private final List<PointF> sizes = new ArrayList<PointF>();

	public MuPDFCore(String path) throws IOException {
		File pdf = new File(path);
		try {
			file = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(file);
			for (int i = 0; i < renderer.getPageCount(); i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				sizes.add(new PointF(page.getWidth(), page.getHeight()));
				page.close();
			}
		} catch (IOException | RuntimeException | LinkageError e) {
			// no working PdfRenderer here (as under Robolectric)
			onDestroy();
			sizes.clear();
			readPages(pdf);
		}
	}

	/** The pages of the file without an engine: each page object and its media box. */
	private void readPages(File pdf) throws IOException {
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			throw new IOException("not a PDF file: " + pdf);
		}
		PointF fallback = mediaBox(text);
		Matcher page = PAGE.matcher(text);
		while (page.find()) {
			int start = text.lastIndexOf(" obj", page.start());
			int end = text.indexOf("endobj", page.end());
			String object = text.substring(Math.max(0, start), end < 0 ? text.length() : end);
			PointF size = mediaBox(object);
			sizes.add(size != null ? size : fallback != null ? fallback : new PointF(612, 792));
		}
	}

	private static PointF mediaBox(String text) {
		Matcher box = MEDIA_BOX.matcher(text);
		if (!box.find()) {
			return null;
		}
		float width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
		float height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
		return new PointF(Math.abs(width), Math.abs(height));
	}

	public int countPages() {
		return sizes.size();
	}

	/** The size of a page (counted from 0) in points. */
	public PointF getPageSize(int page) {
		return sizes.get(page);
	}

	/**
	 * Draws the part (patchX, patchY, patchW, patchH) of a page shown at pageW x pageH into a
	 * bitmap of the patch's size.
	 */
	public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW,
			int patchH) {
		bitmap.eraseColor(Color.WHITE);
		if (renderer != null) {
			PdfRenderer.Page pdfPage = renderer.openPage(page);
			Matrix matrix = new Matrix();
			matrix.setScale(pageW / (float) pdfPage.getWidth(), pageH / (float) pdfPage.getHeight());
			matrix.postTranslate(-patchX, -patchY);
			pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pdfPage.close();
		}
	}

	public void onDestroy() {
		try {
			if (renderer != null) {
				renderer.close();
			}
			if (file != null) {
				file.close();
			}
		} catch (IOException | RuntimeException e) {
			// already closed
		}
		renderer = null;
		file = null;
	}
}
