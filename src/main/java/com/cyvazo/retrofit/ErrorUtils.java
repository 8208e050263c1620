/*
 * Converts a failed Retrofit response's error body into a ResponseError, using the converter that
 * API's Retrofit instance supplies for that class, and returns null when reading or converting the
 * body throws an IOException.
 */
package com.cyvazo.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {

	public static ResponseError parseError(Response<?> response) {
		Converter<ResponseBody, ResponseError> converter = API.getRetrofitInstance()
                        .responseBodyConverter(ResponseError.class, new Annotation[0]);

        ResponseError error;

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            return null;
        }

        return error;
    }

}
