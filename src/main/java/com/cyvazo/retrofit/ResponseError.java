package com.cyvazo.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ResponseError {

	public String status;
	public String message;
	public String path;
	public String timestamp;
	private JsonElement error;

	/**
	 * An object error yields its status field; any other JSON is returned through toString(). A
	 * missing error, or an error object without a status, gives null.
	 */
	public String getError() {
		if (error instanceof JsonObject){
			JsonElement status = error.getAsJsonObject().get("status");
			return status != null ? status.getAsString() : null;
		}else {
			return error != null ? error.toString() : null;
		}
	}
}
