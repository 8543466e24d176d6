package com.rentetia.tsa.api;

/**
 * The session of one caller: the handle value that STF_InitEnvironment gets from the server, and
 * the error code and message of the last failed call.
 */
public class TSHandle {

	private long handle = 0;

	private int errCode = 0;

	private String errMsg = null;

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
}
