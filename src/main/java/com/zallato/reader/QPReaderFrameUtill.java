/*
 * Static facade over at most one QPPDFReaderActivity and its view. initFrameView creates the
 * reader once and returns its view inside a transparent FrameLayout placed by frame. close clears
 * both fields so a new reader can be created. The other methods forward to the reader; apart from
 * close, currentPageNumber, turnPageWithPageNumber and didRotateFromInterfaceOrientation, they
 * dereference it directly and need an open reader.
 */
package com.zallato.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import com.zallato.reader.view.book.QPPDFReaderActivity;
import com.zallato.reader.view.book.QPPDFReaderListener;
import com.zallato.reader.view.book.model.QPContentOutline;
import com.zallato.reader.view.book.model.QPIndexOutline;

import java.util.List;

public class QPReaderFrameUtill {
	static private QPPDFReaderActivity reader;
	static private View readerView;
	static public View initFrameView(
			Context context,
			int bid,
			String filePath,
			int pageCount,
			Rect frame,
			final QPPDFReaderListener listener){
			if(reader == null){
			 reader = new QPPDFReaderActivity(context,frame,listener);
			 FrameLayout frameLayout = new FrameLayout(context);
			 frameLayout.setBackgroundColor(Color.TRANSPARENT);
			 readerView = reader.initFrameView(bid,pageCount,filePath);
			 // frame.right and frame.bottom are used as width and height and left and top as
			 // margins, so Rect(10,20,300,400) gives a 300x400 view offset by (10,20).
			 FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frame.right, frame.bottom);
			 params.leftMargin = frame.left;
		     params.topMargin = frame.top;
			 frameLayout.addView(readerView, params);
			 return frameLayout;
			}
			// Returns null while a reader is already open; close must run before another view can
			// be built.
			return null;
	}
	
	public static void close(){
		if(reader!=null){
			reader.finish();
			reader = null;
			readerView = null;
		}
	}
	
	public static int currentPageNumber(){
		if(reader!=null){
			return reader.currentPageNumber();
		}
		// Reports page 1 when no reader is open.
		return 1;
	}
	
	public static void turnPageWithPageNumber(int pageNumber){
		if(reader!=null){
			 reader.turnPageWithPageNumber(pageNumber);
		}
	}
	
	/**
	 * Requires an open reader, like the forwarding methods below.
	 */
	public static float scale(){
		return reader.getCurrentPageScale();
	}
	
	public static boolean turnPageEnable(){
		return reader.turnPageEnable();
	}
	
	public static QPContentOutline toc(){
		return reader.toc();
	}
	
	public static int totalPageNumbers(){
		return reader.totalPageNumbers();
	}
	
	public static List<QPIndexOutline> overlayIndex(){
		return reader.overlayIndex();
	}
	
	public static void didRotateFromInterfaceOrientation(Rect frame, Configuration configuration){
		// close() clears readerView, so this branch is skipped once the reader
		// is closed.
		if(readerView!=null){
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)readerView.getLayoutParams();
		 params.width =  frame.right;
		 params.height = frame.bottom;
		 params.leftMargin = frame.left;
		 params.topMargin = frame.top;
		 // The right and bottom margins are left minus right and top minus bottom, so frame
		 // (10,20,300,400) gives -290 and -380.
		 params.rightMargin = frame.left-frame.right;
		 params.bottomMargin = frame.top-frame.bottom;
		 readerView.setLayoutParams(params);
		 reader.didRotateFromInterfaceOrientation(frame.right,frame.bottom,configuration);
		}
	}

	public static MediaPlayer playMediaPlayer(int pageNumber,
			String overlayID) {
		// Forwards the page and overlay id to the open reader and returns its player.
		return reader.playMediaPlayer(pageNumber, overlayID);
	}

	public static void pauseMediaPlayer(int pageNumber, String overlayID) {
		reader.pauseMediaPlayer(pageNumber, overlayID);
	}

	public static void playForDrageProgressBar(int pageNumber, String overlayID) {
		reader.playForDrageProgressBar(pageNumber, overlayID);
	}

	public static void pauseForDrageProgressBar(int pageNumber, String overlayID) {
		reader.pauseForDrageProgressBar(pageNumber, overlayID);
	}
	
	public static MediaPlayer mediaPlayer() {
		return reader.mediaPlayer();
	}

	public static boolean isPlayingCurrentMediaOverlay(int pageNumber, String overlayID) {
		return reader.isPlayingCurrentMediaOverlay(pageNumber, overlayID);
	}
	
}
