/*
 * Plain holder of one raw list and two raw maps that callers fill and read directly.
 */
package com.zallato.reader.view.book.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QPContentOutline {

	public List fisrtLevelOutLines = new ArrayList();
	public HashMap secondLevelOutLines = new HashMap();
	public HashMap thumbImages = new HashMap();
}
