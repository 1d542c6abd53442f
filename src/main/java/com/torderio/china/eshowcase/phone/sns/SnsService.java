package com.torderio.china.eshowcase.phone.sns;

import com.hp.eos.luajava.LuaFunction;

/**
 * A social network the app shares to: binding an account, and the callback a bind or a share
 * answers through. The share services of com.hp.torderio.sns2 extend it.
 */
public abstract class SnsService {

	/** Called after a share with {method, content}, when set. */
	public LuaFunction logger;

	/** The answer of a bind or a share: success or failure, with the network's data. */
	public interface SnsCallback {
		void success(Object data);

		void fail(Object data);
	}

	public abstract boolean isBound(String userSN);

	/**
	 * Binding answers either through a Java callback or through two script functions, one for
	 * success and one for failure.
	 */
	public abstract void bind(String userSN, SnsCallback callback);

	public abstract void unbind(String userSN, SnsCallback callback);

	public abstract void bind(String userSN, LuaFunction success, LuaFunction fail);

	public abstract void unbind(String userSN, LuaFunction success, LuaFunction fail);
}
