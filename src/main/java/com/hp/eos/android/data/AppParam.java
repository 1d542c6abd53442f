package com.hp.eos.android.data;

import com.hp.eos.android.sandbox.PageSandbox;

import java.io.Serializable;

/**
 * Holds an app id, a page id and several flags. Every flag starts false until set. As the class is
 * Serializable, every non-transient field is written along with it.
 */
public class AppParam implements Serializable {

	/**
	 * Kept fixed so that instances serialized earlier still deserialize; changing it makes them
	 * fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -1512037488103258565L;

	private String appId;

	private String pageId;

	private boolean animation;

	private boolean toTop;

	private boolean success;

	/**
	 * Written out with this object, so serialization fails unless the sandbox referenced here is
	 * serializable or null.
	 */
	private PageSandbox pageSandbox;

	private boolean useCurrentStack;

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return the pageId
	 */
	public String getPageId() {
		return pageId;
	}

	/**
	 * @param pageId the pageId to set
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return the animation
	 */
	public boolean isAnimation() {
		return animation;
	}

	/**
	 * @param animation the animation to set
	 */
	public void setAnimation(boolean animation) {
		this.animation = animation;
	}

	/**
	 * @return the toTop
	 */
	public boolean isToTop() {
		return toTop;
	}

	/**
	 * @param toTop the toTop to set
	 */
	public void setToTop(boolean toTop) {
		this.toTop = toTop;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the pageSandbox
	 */
	public PageSandbox getPageSandbox() {
		return pageSandbox;
	}

	/**
	 * @param pageSandbox the pageSandbox to set
	 */
	public void setPageSandbox(PageSandbox pageSandbox) {
		this.pageSandbox = pageSandbox;
	}

	/**
	 * @return the useCurrentStack
	 */
	public boolean isUseCurrentStack() {
		return useCurrentStack;
	}

	/**
	 * @param useCurrentStack the useCurrentStack to set
	 */
	public void setUseCurrentStack(boolean useCurrentStack) {
		this.useCurrentStack = useCurrentStack;
	}

}
