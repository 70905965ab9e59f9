/*
 * Holds a billing response code and a readable message. Code 0 counts as success and any other
 * code as failure. The message is IabHelper's description of the code, prefixed by the caller's
 * text when that text is not blank.
 */
package com.telteria.purchaseUtils;

public class IabResult {
	int responseCode;
	String message;

	public IabResult(int response, String description) {
		responseCode = response;
		if ((description == null) || (description.trim().length() == 0)) {
			message = IabHelper.getResponseDesc(response);
		} else {
			message = description + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public String getMessage() {
		return message;
	}

	public int getResponse() {
		return responseCode;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isSuccess() {
		return responseCode == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
