/*
 * Uploads one image file to the fixed baseurl as a hand-built multipart/form-data POST, running on
 * an AsyncTask with Basic auth built from a credentials constant in WebAPI. The Void
 * doInBackground calls the no-argument overload only when image is non-null. That overload writes
 * the file part, then a text part holding id, then the closing boundary. It stores the reply in
 * token only when the status is 200. onPostExecute then passes token to the listener, if one was
 * set before the task finished.
 */
package com.cyvazo.retrofit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadImageAsync extends AsyncTask<Void, Void, Void> {

	Context context;
	String id;
	File image;

	String baseurl = "https://helpdesk.example/api/v2/uploads.json";
	/**
	 * onPostExecute passes this value on whatever the outcome, so after a null image, a non-200
	 * status or an exception it keeps its initial value.
	 */
	String token = "";

	String fileName;
	OnProfileImageListener onProfileImageListener;

	public UploadImageAsync(Context context, String id, File image, String file) {
		this.context = context;
		this.id = id;
		this.image = image;
		this.fileName = file;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A null image skips the request entirely, leaving token unchanged.
			if (image != null)
				doInBackground(); // Run in same thread
		} catch (IllegalStateException ise) {
			Log.e("Tag", "FileUpload IllegalStateException ", ise);
		} catch (Exception pe) {
			Log.e("Tag", "FileUpload ParseException ", pe);
		}
		return null;
	}

	protected Object doInBackground() {
		// Putting the current time in milliseconds inside the boundary makes a clash with the file
		// bytes unlikely. Every part separator and the closing line must reuse this exact string.
		String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
		String LINE_FEED = "\r\n";
		String charset = "UTF-8";
		try {
			FileInputStream fileInputStream = new FileInputStream(image);
			URL url = new URL(baseurl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setUseCaches(false);

			String auth = "Basic " + Base64.encodeToString(WebAPI.FRESHDESK_CREDENTIALS.getBytes(),
					Base64.NO_WRAP);
			httpUrlConnection.setRequestProperty("Authorization", auth);
			httpUrlConnection.setRequestProperty("Connection", "keep-Alive");
			httpUrlConnection.setRequestProperty("ENCType", "multipart/form-data");
			httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
			request.writeBytes("--" + boundary + LINE_FEED);
			request.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + fileName + "\"" + LINE_FEED);
			request.writeBytes(LINE_FEED);
			int maxBufferSize = 1024 * 1024;
			// For a local file, available() gives the remaining length, capped here at 1048576
			// bytes. For example, a 300000-byte image gets one 300000-byte buffer and is copied in
			// one pass.
			int bytesAvailable = fileInputStream.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			// The loop stops when a read returns 0 or -1. With an empty file the buffer has size
			// 0, the first read returns 0, and the file part is sent empty.
			while (bytesRead > 0) {
				request.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}
			request.writeBytes(LINE_FEED);

			request.writeBytes("--" + boundary + LINE_FEED);
			request.writeBytes("Content-Disposition: form-data; name=\"filename\";" + LINE_FEED);
			request.writeBytes("Content-Type: text/plain; charset=" + charset + LINE_FEED);
			// id is sent as its own plain-text part after the file, between line breaks.
			request.writeBytes(LINE_FEED + id + LINE_FEED);

			request.writeBytes("--" + boundary + "--" + LINE_FEED);
			// getResponseCode completes the request. Only a 200 reply is read; any other status
			// falls through without setting token.
			int responseCode = httpUrlConnection.getResponseCode();
			if(responseCode == 200){

				InputStream is = httpUrlConnection.getInputStream();
				// Read the response body
				int ch;
				StringBuffer sb = new StringBuffer();
				// Each byte becomes one char, with no charset decoding.
				while((ch = is.read()) != -1) {
					sb.append((char)ch);
				}
				token = sb.toString();
				fileInputStream.close();
				request.flush();
				request.close();

				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		// This runs on the UI thread, and if no listener has been set the token is dropped.
		if (onProfileImageListener != null)
			onProfileImageListener.onProfileImage(token);
	}

	public interface OnProfileImageListener {
		void onProfileImage(String token);
	}


	public void setOnProfileImageListener(OnProfileImageListener onProfileImageListener) {
		this.onProfileImageListener = onProfileImageListener;
	}

}
