/*
 * Result of a web service call: one of the Codes plus, depending on the constructor, a payload
 * object, a message or an HTTP status.
 */
package com.privezo.alto;

public class AltoReturnCode {

	public enum Codes {
		WEB_SERVICE_MANAGER_OK,

		//Web
		WEB_SERVICE_MANAGER_ERROR_GENERIC,
		WEB_SERVICE_MANAGER_ERROR_HTTP,
		WEB_SERVICE_MANAGER_ERROR_SERVER_RESPONSE,
		WEB_SERVICE_MANAGER_ERROR_NO_DATA_FROM_SERVER,
		WEB_SERVICE_MANAGER_ERROR_PARSING,
		WEB_SERVICE_MANAGER_NO_INTERNET,

	}

	public Object object;
	public Codes returnCode;
	public String message;
	public int httpReturnCode;

	public AltoReturnCode(Codes rc, Object o) {
		returnCode = rc;
		object = o;
	}

	/**
	 * With the OK code the string is the payload in object; any other code keeps it in message.
	 */
	public AltoReturnCode(Codes rc, String msg) {
		if (rc == Codes.WEB_SERVICE_MANAGER_OK) {
			object = msg;
		} else message = msg;
		returnCode = rc;
	}

	public AltoReturnCode(Codes rc, int httpReturnCode) {
		returnCode = rc;
		this.httpReturnCode = httpReturnCode;
	}

	public AltoReturnCode(Codes rc) {
		returnCode = rc;
	}

}
