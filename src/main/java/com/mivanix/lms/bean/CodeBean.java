/*
 * Read-only holder for the Result code and RetValue flag of the verification-code check reply.
 */
package com.mivanix.lms.bean;

/**
 * 是否需要验证码的接口返回，如 {"Result":1,"RetValue":false}
 */
public class CodeBean {
	private int Result;
	private boolean RetValue;

	public int getResult() {
		return Result;
	}

	public boolean isRetValue() {
		return RetValue;
	}
}
