/*
 * Callback pair for one API call: a typed result or an error message with a status code, both
 * tagged with the request code of the call.
 */
package com.cyvazo.retrofit;

public interface OnApiResponseListener<T> {
	void onResponseComplete(T result, int requestCode);
	void onResponseError(String error, int requestCode, int statusCode);
}
