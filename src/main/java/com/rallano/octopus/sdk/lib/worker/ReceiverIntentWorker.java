/*
 * Reads an HttpRequest and a ResultReceiver from the intent extras, runs the subclass's
 * RequestHandler for the request type on the worker thread, and reports the outcome. Success sends
 * result code 0 with the handler's Bundle. Failures send -1 with an error kind under a fixed key:
 * 1 for a connection failure along with its status code, 2 for a data or runtime failure, and 3
 * for a custom failure merged into the subclass's error bundle.
 */
package com.rallano.octopus.sdk.lib.worker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.rallano.octopus.sdk.lib.http.exception.ConnectionException;
import com.rallano.octopus.sdk.lib.http.exception.CustomException;
import com.rallano.octopus.sdk.lib.http.exception.DataException;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;

public abstract class ReceiverIntentWorker extends IntentWorker {

	private static final String LOG_TAG = ReceiverIntentWorker.class
			.getSimpleName();
	private static final String RESULT_TAG = ReceiverIntentWorker.class.getSimpleName();

	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = -1;

	public interface RequestHandler {
		public Bundle handle(Context context, HttpRequest request)
				throws ConnectionException, DataException, CustomException;
	}

	public ReceiverIntentWorker(Context context) {
		super(context);
	}

	private void sendSuccess(ResultReceiver serviceCallback, Bundle resultData) {
		sendResult(serviceCallback, resultData, RESULT_OK);
	}

	/**
	 * Builds a fresh Bundle, so the receiver gets only error kind 1 and the connection status
	 * code.
	 */
	private void sendConnectionError(ResultReceiver serviceCallback,
			ConnectionException e) {
		Bundle resultData = new Bundle();
		resultData.putInt(
				"com.whole.appstore.lib.datadroid.extra.error",
				1);
		resultData
				.putInt("com.whole.appstore.lib.datadroid.extra.connectionErrorStatusCode",
						e.getStatusCode());
		sendResult(serviceCallback, resultData, RESULT_ERROR);
	}

	private void sendDataError(ResultReceiver serviceCallback) {
		Bundle resultData = new Bundle();
		resultData.putInt(
				"com.whole.appstore.lib.datadroid.extra.error",
				2);
		sendResult(serviceCallback, resultData, RESULT_ERROR);
	}

	private void sendCustomError(ResultReceiver serviceCallback,
			Bundle errorBundle) {
		// The error kind is written into the bundle from buildErrorBundle itself, or into a new
		// one when that returns null.
		Bundle bundle = errorBundle;
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt(
				"com.whole.appstore.lib.datadroid.extra.error",
				3);
		sendResult(serviceCallback, bundle, RESULT_ERROR);
	}

	@TargetApi(3)
	private void sendResult(ResultReceiver serviceCallback, Bundle resultData,
			int resultCode) {
		Logger.debug(RESULT_TAG, "sendResult : " + (resultCode == RESULT_OK ? "Success" : "Failure"));
		// With no receiver in the intent, the outcome is only logged, and a null bundle is
		// replaced by an empty one before sending.
		if (serviceCallback != null) {
			if (resultData == null) {
				resultData = new Bundle();
			}
			serviceCallback.send(resultCode, resultData);
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		HttpRequest request = intent
				.getParcelableExtra("datadroid.extra.request");
		ResultReceiver serviceCallback = intent
				.getParcelableExtra("datadroid.extra.receiver");

		// Get handler
		RequestHandler requestHandler = getHandler(request.getType());

		Logger.debug(LOG_TAG, "Type: " + request.getType() + " MemoryCache: " + request.getMemoryCache());
		Logger.debug(LOG_TAG, "Type: " + request.getType() + " DataCache: " + request.getDataCache());
		Logger.debug(LOG_TAG, "Type: " + request.getType() + " CacheTime: " + request.getCacheTime());
		// Execute
		try {
			// A null handler from getHandler, or an IllegalStateException from getContext, is a
			// RuntimeException and is reported as a data error by the last catch.
			Bundle resultData = requestHandler.handle(getContext(), request);
			sendSuccess(serviceCallback, resultData);
		} catch (ConnectionException e) {
			Logger.error(RESULT_TAG, "ConnectionException", e);
			sendConnectionError(serviceCallback, e);
		} catch (DataException e) {
			Logger.error(RESULT_TAG, "DataException", e);
			sendDataError(serviceCallback);
		} catch (CustomException e) {
			Logger.error(RESULT_TAG, "Custom Exception", e);
			sendCustomError(serviceCallback, buildErrorBundle(request, e));
		} catch (RuntimeException e) {
			Logger.error(RESULT_TAG, "RuntimeException", e);
			sendDataError(serviceCallback);
		}
	}

	/**
	 * Here override to return some bundle data on error
	 * 
	 * @param request
	 *            the current request
	 * @param e
	 *            the exception thrown
	 * @return bundle instance with extras to return, null otherwise
	 */
	protected Bundle buildErrorBundle(HttpRequest request, CustomException e) {
		// The default returns null, so a custom error carries only its error kind.
		return null;
	}

	/**
	 * Called with request.getType() for each intent, and the returned handler's Bundle becomes the
	 * success result.
	 */
	public abstract RequestHandler getHandler(int type);
}
