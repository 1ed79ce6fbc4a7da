/*
 * Carries HttpRequests to OperationFactory and their outcomes back to a RequestListener.
 * sendRequest packs the request and a ListenerReceiver into an Intent, then posts execution onto
 * the main looper. The receiver later re-posts the result onto the same main-thread Handler, where
 * the listener gets onSuccess or onFailure. A single instance per process holds the application
 * context. A static DiskCache with the "request_" prefix is made lazily and shared through
 * getCache.
 */
package com.rallano.octopus.sdk.core.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.rallano.octopus.sdk.core.cache.DiskCache;
import com.rallano.octopus.sdk.lib.http.callback.RequestListener;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.operation2.OperationFactory;

/**
 * Sends requests to the handler OperationFactory gives for their type id (run on its worker
 * thread) and calls the listener back on the main thread.
 */
public final class RequestManager {

	/**
	 * volatile is what makes the double-checked locking below work, so no thread can see a partly
	 * built instance.
	 */
	private static volatile RequestManager instance;
	private static volatile DiskCache cache;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Only the first caller's context is kept, as its application context, so no Activity is held;
	 * later contexts are ignored.
	 */
	public static RequestManager getInstance(Context context) {
		if (instance == null) {
			synchronized (RequestManager.class) {
				if (instance == null) {
					instance = new RequestManager(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private RequestManager(Context context) {
		this.context = context;
	}

	/**
	 * Like getInstance, only the first call's context is used, and the cache is static rather than
	 * per instance.
	 */
	public DiskCache getCache(Context context) {
		if (cache == null) {
			synchronized (RequestManager.class) {
				if (cache == null) {
					cache = new DiskCache(context.getApplicationContext(), "request_");
				}
			}
		}
		return cache;
	}

	public void sendRequest(HttpRequest request, RequestListener listener) {
		final Intent intent = new Intent();
		intent.putExtra("datadroid.extra.request", request);
		// The receiver carries the request and its listener, so the callback can name which
		// request finished without any lookup.
		intent.putExtra("datadroid.extra.receiver", new ListenerReceiver(mainHandler, request, listener));
		// IntentWorker binds its Handler to the creating thread's Looper and keeps its futures
		// there, so it is created and fed on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OperationFactory.getInstance(context).execute(intent);
			}
		});
	}

	/**
	 * Hands the result to the listener on the main thread. Result code 0 is success; -1 carries
	 * the status code and the error type in the extras.
	 */
	private static class ListenerReceiver extends ResultReceiver {

		private final Handler handler;
		private final HttpRequest request;
		private final RequestListener listener;

		ListenerReceiver(Handler handler, HttpRequest request, RequestListener listener) {
			// A null Handler makes ResultReceiver call onReceiveResult on whatever thread sends
			// the result, which is why that method re-posts to the main-thread handler itself.
			super(null);
			this.handler = handler;
			this.request = request;
			this.listener = listener;
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A null result bundle is swapped for an empty one, so listeners never get
					// null and the getInt calls below fall back to their defaults.
					Bundle data = resultData == null ? new Bundle() : resultData;
					if (resultCode == 0) {
						listener.onSuccess(request, data);
					} else {
						// A missing status key gives -1, and a missing error key gives 0 (the
						// getInt default), which is none of the documented types 1 to 3.
						listener.onFailure(request, data,
								data.getInt("com.whole.appstore.lib.datadroid.extra.connectionErrorStatusCode", -1),
								data.getInt("com.whole.appstore.lib.datadroid.extra.error"));
					}
				}
			});
		}
	}
}
