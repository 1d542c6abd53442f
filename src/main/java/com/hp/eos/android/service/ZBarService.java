/*
 * Holds the Lua state handed in through setCurrentState and can read back the page sandbox that
 * the state stores in its global named sandbox. singleton() returns false.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.List;
import java.util.Map;

public class ZBarService implements IService, LuaTableCompatibleState {

	private LuaState state;

	@Override
	public boolean singleton() {
		return false;
	}

	@Override
	public void setCurrentState(LuaState L) {
		this.state = L;
	}

	/**
	 * Locks the state, pushes the global, reads the top slot and pops it again before unlocking,
	 * so the Lua stack is left as it was. Returns null when no state has been set yet or when the
	 * global is not a PageSandbox.
	 */
	private PageSandbox getPageSandbox() {
		if (this.state != null) {
			LuaState L = this.state;
			L.lock();
			L.getGlobal("sandbox");
			Object o = L.toObject(-1);
			L.pop(1);
			L.unlock();

			if (o instanceof PageSandbox) {
				return (PageSandbox) o;
			}
		}
		return null;
	}

	public void setOverlay(Object overlay) {
	}

	public void cancel() {
	}

	public void take() {
	}

	public void addConfig(String config) {
	}

	public void removeAllConfig() {
	}

	public void setScanCrop(float x, float y, float width, float height) {
	}

	public List<Map<String, Object>> scanImage(Object luaimage) {
		return null;
	}

	public void scan(LuaFunction callback) {
	}

}
