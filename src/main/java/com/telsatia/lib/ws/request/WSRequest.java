package com.telsatia.lib.ws.request;

import android.os.Handler;
import android.os.Looper;

import com.telsatia.lib.ws.response.WSResponseParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * One call to the platform server. submit() runs it on the executor and hands the outcome to the
 * callback on the Looper of the thread that submitted it (the main Looper if that thread has
 * none).
 */
public class WSRequest {

	public static final int STATUS_OK = 200;
	/** The server refused the call; getResult() is the body text, {"error":{"code","message"}}. */
	public static final int STATUS_SERVER_ERROR = 600;
	/** The server could not be reached. */
	public static final int STATUS_NETWORK_ERROR = 1001;

	public interface IWSRequestCallback {
		void receivedResponse(WSRequest request);
		void receivedError(WSRequest request);
	}

	private IWSRequestCallback mCallback;
	private WSResponseParser mParser;
	private HttpClient mClient;
	private HttpUriRequest mRequest;
	private ExecutorService mExecutor;

	private volatile Handler mHandler = null;
	private volatile Future<?> mFuture = null;
	private volatile boolean mCancelled = false;
	private volatile Object mResult = null;
	private volatile int mStatusCode = 0;

	public WSRequest(IWSRequestCallback callback, WSResponseParser parser, HttpClient client,
			HttpUriRequest request, ExecutorService executor) {
		mCallback = callback;
		mParser = parser;
		mClient = client;
		mRequest = request;
		mExecutor = executor;
	}

	public void setCallback(IWSRequestCallback callback) {
		mCallback = callback;
	}

	public void addHeader(String name, String value) {
		mRequest.addHeader(name, value);
	}

	public URI getURI() {
		return (mRequest == null) ? null : mRequest.getURI();
	}

	public Object getResult() {
		return mResult;
	}

	public int getResultStatusCode() {
		return mStatusCode;
	}

	public void submit() {
		Looper looper = Looper.myLooper();
		mHandler = new Handler((looper != null) ? looper : Looper.getMainLooper());
		mFuture = mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					execute();
				} finally {
					mHandler.post(mDeliver);
				}
			}
		});
	}

	/**
	 * No callback comes after this.
	 */
	public void cancel() {
		mCancelled = true;
		if (mFuture != null) {
			mFuture.cancel(false);
			mRequest.abort();
			mHandler.removeCallbacks(mDeliver);
		}
	}

	private void execute() {
		try {
			HttpResponse response = mClient.execute(mRequest);
			HttpEntity entity = response.getEntity();
			byte[] body = (entity == null) ? new byte[0] : EntityUtils.toByteArray(entity);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 200 && status < 300) {
				Object result = mParser.parseContent(new ByteArrayInputStream(body));
				if (result != null) {
					mResult = result;
					mStatusCode = STATUS_OK;
					return;
				}
			}
			// Refused, or an answer that does not parse: the caller gets the body text.
			mResult = new String(body, "UTF-8");
			mStatusCode = STATUS_SERVER_ERROR;
		} catch (IOException e) {
			mStatusCode = STATUS_NETWORK_ERROR;
		}
	}

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			IWSRequestCallback callback = mCallback;
			if (mCancelled || callback == null) {
				return;
			}
			if (mStatusCode == STATUS_OK) {
				callback.receivedResponse(WSRequest.this);
			} else {
				callback.receivedError(WSRequest.this);
			}
		}
	};
}
