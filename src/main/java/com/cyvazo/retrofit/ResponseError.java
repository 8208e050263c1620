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
	 * An object error yields its status field; any other JSON is returned through toString().
	 */
	public String getError() {
		if (error instanceof JsonObject){
			return ((JsonObject)error).getAsJsonObject().get("status").getAsString();
		}else {
			return error.toString();
		}
	}
}
