/*
 * Defines load-error codes 1001 to 1006, each paired by name with a short English message string.
 */
package com.renvanex.display.und.vo;

public class ResultCode {

	public static final int ERROR_NO_DATA = 1001;
	public static final int ERROR_REQUEST = 1002;
	public static final int ERROR_CANNEL = 1003;
	public static final int ERROR_RESPONSE = 1004;
	public static final int ERROR_LOAD_TIMEOUT = 1005;
	public static final int ERROR_LOAD_IMAGE = 1006;

	/**
	 * Each message goes with the code of the same suffix; for example, ERROR_LOAD_TIMEOUT (1005)
	 * pairs with MSG_ERROR_LOAD_TIMEOUT.
	 */
	public static final String MSG_ERROR_NO_DATA = "Empty AD";
	public static final String MSG_ERROR_REQUEST = "Request error";
	public static final String MSG_ERROR_CANNEL = "Cancel load ad";
	public static final String MSG_ERROR_RESPONSE = "Response error";
	public static final String MSG_ERROR_LOAD_TIMEOUT = "LoadAD timeout";
	public static final String MSG_ERROR_LOAD_IMAGE = "Image load error";

}
