/*
 * A float rectangle, like RectF, that also carries a page number.
 */
package com.zallato.reader.view.book;

import android.graphics.RectF;

public class LinkInfo extends RectF
{
	public LinkInfo(float left, float top, float right, float bottom, int page)
	{
		super(left, top, right, bottom);
		pageNumber = page;
	}
	public int pageNumber;
}
