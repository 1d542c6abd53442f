/*
 * Receives broadcast intents, rebuilds a message from the intent action plus envelope header
 * extras, and forwards message and payload to one listener.
 */
package com.zallato.reader.view.book.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 消息处理器
 */
public class QPMessageHandler extends BroadcastReceiver {
	public MessageListener listener;

	public QPMessageHandler(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * The message is dropped when no listener is set.
	 */
	public void dispatch(Message2 msg, Object payload) {
		if (listener != null) {
			listener.onMessage(payload, msg);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Message2 msg = Message2.fromAction(intent.getAction());
		MessageEnvelope envelope = (MessageEnvelope) intent
				.getSerializableExtra(MessageEnvelope.EXTRA_ENVELOPE);
		// Header extras are added to the message params only when present.
		if (envelope.header.extras != null) {
			msg.params.putAll(envelope.header.extras);
		}
		dispatch(msg, envelope.payload);
	}
}
