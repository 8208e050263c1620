package com.cyvazo.retrofit;

import com.cyvazo.dagger.MyApplication;
import com.cyvazo.utils.UtilsKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a Retrofit result to the listener with its request code: a 2xx body to onResponseComplete,
 * anything else to onResponseError with the server's message and the HTTP status (0 when the
 * request never got an answer).
 */
public class APICallBack<T> implements Callback<T> {

	private final OnApiResponseListener<T> listener;
	private final int requestCode;
	/**
	 * True for the calls made without a login (auth, tariff, Simpl token). Their 403 goes to the
	 * listener; any other call's 403 logs the user out instead.
	 */
	private final boolean withoutLogin;

	public APICallBack(OnApiResponseListener<T> listener, int requestCode) {
		this(listener, requestCode, false);
	}

	public APICallBack(OnApiResponseListener<T> listener, int requestCode, boolean withoutLogin) {
		this.listener = listener;
		this.requestCode = requestCode;
		this.withoutLogin = withoutLogin;
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		if (response.isSuccessful()) {
			if (listener != null)
				listener.onResponseComplete(response.body(), requestCode);
			return;
		}
		if (!withoutLogin && response.code() == UtilsKt.UNAUTHORIZE_RESULT_CODE && MyApplication.appInstance != null) {
			MyApplication.appInstance.forceLogout();
			return;
		}
		if (listener != null)
			listener.onResponseError(getErrorMessage(response), requestCode, response.code());
	}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		// A call cancelled by cancelAllCall belongs to a screen that is going away.
		if (call.isCanceled() || listener == null)
			return;
		listener.onResponseError(t.getMessage() != null ? t.getMessage() : t.toString(), requestCode, 0);
	}

	/**
	 * The error body's message, or the HTTP reason phrase when the body has none.
	 */
	private String getErrorMessage(Response<T> response) {
		String message = null;
		try {
			ResponseError error = ErrorUtils.parseError(response);
			if (error != null)
				message = error.message;
		} catch (RuntimeException ignored) {
		}
		if (message == null || message.isEmpty())
			message = response.message();
		return message != null ? message : "";
	}
}
