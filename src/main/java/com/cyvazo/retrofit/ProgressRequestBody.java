package com.cyvazo.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.cyvazo.base.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

	private File mFile;
	private UploadCallbacks mListener;
	/**
	 * Set only after a writeTo has copied the whole file. The first write therefore posts no
	 * progress, and only a second or later writeTo of the same body does.
	 */
	private boolean hasPublish;

	private static final int DEFAULT_BUFFER_SIZE = 2048;

	public interface UploadCallbacks {
		void onProgressUpdate(int percentage);

		void onError();

		void onFinish();
	}

	public ProgressRequestBody(final UploadCallbacks listener, final File file) {
		mListener = listener;
		mFile = file;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse("image/*");
	}

	@Override
	public long contentLength() {
		return mFile.length();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		try {
			BaseFragment.Log.d("writeTo " + mFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		long fileLength = mFile.length();
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		FileInputStream in = new FileInputStream(mFile);
		long uploaded = 0;

		try {
			int read;
			Handler handler = new Handler(Looper.getMainLooper());
			while ((read = in.read(buffer)) != -1) {
				// update progress on UI thread
				if(hasPublish)
					handler.post(new ProgressUpdater(uploaded, fileLength));

				// Progress is posted before this addition, so each update counts only the chunks
				// already written. On a later write, a 4096-byte file posts 0 and then 50, and
				// never 100.
				uploaded += read;
				sink.write(buffer, 0, read);
			}
			hasPublish = true;
		} finally {
			in.close();
		}
	}

	class ProgressUpdater implements Runnable {
		private long mUploaded;
		private long mTotal;

		public ProgressUpdater(long uploaded, long total) {
			mUploaded = uploaded;
			mTotal = total;
		}


		@Override
		public void run() {
			// Multiplying by 100 before dividing keeps whole-percent precision; for example, 2048
			// of 4096 gives 50.
			mListener.onProgressUpdate((int)(100 * mUploaded / mTotal));
		}
	}
}
