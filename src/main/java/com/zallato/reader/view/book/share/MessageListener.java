package com.zallato.reader.view.book.share;

/**
 * Gets the messages a QPMessageHandler receives.
 */
public interface MessageListener {

	/**
	 * Called with the received payload alongside the message itself.
	 */
	void onMessage(Object payload, Message2 message);
}
