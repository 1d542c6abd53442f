package com.zallato.reader.view.book.share;

import java.util.HashMap;
import java.util.Map;

/**
 * A message between the reader and its host: its action and parameters.
 */
public class Message2 {
	public final String action;
	/**
	 * Empty at first. Callers fill in the parameters after fromAction.
	 */
	public final Map params = new HashMap();

	Message2(String action) {
		this.action = action;
	}

	/**
	 * The only way to make one outside this package, since the constructor is package-private.
	 */
	public static Message2 fromAction(String action) {
		return new Message2(action);
	}
}
