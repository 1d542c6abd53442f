package com.zallato.reader.view.book.share;

import java.io.Serializable;
import java.util.Map;

/**
 * The extra of a message broadcast: a header of parameters and the payload.
 */
public class MessageEnvelope implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The intent extra key the envelope is stored under.
	 */
	public static final String EXTRA_ENVELOPE = "envelope";

	public final Header header = new Header();
	public Object payload;

	/** The parameters the message carries. */
	public static class Header implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Every key and value here, and the payload, must be Serializable, or serializing the
		 * envelope fails.
		 */
		public Map extras;
	}
}
