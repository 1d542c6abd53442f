package com.zallato.reader.util;

import com.zallato.reader.support.ReaderSession;

/**
 * The reader frame's size in pixels, as the reader session holds it now.
 */
public class ReaderContext {
	public float width;
	public float height;

	public static ReaderContext getInstance() {
		ReaderContext context = new ReaderContext();
		// The integer pixel sizes widen to float. This is a copy that does not follow later
		// changes to the session.
		context.width = ReaderSession.getInstance().screenWidth;
		context.height = ReaderSession.getInstance().screenHeight;
		return context;
	}
}
