/*
 * Sends a prepared stat request through RequestManager, using the reporter's context and passing
 * the reporter as the listener for the result.
 */
package com.rallano.octopus.sdk.stat;

import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.core.net.RequestManager;

class StatUploadTask implements Runnable {

	final StatReporter reporter;
	final HttpRequest stat;

	StatUploadTask(StatReporter reporter, HttpRequest stat) {
		this.reporter = reporter;
		this.stat = stat;
	}

	@Override
	public void run() {
		RequestManager.getInstance(reporter.context).sendRequest(stat, reporter);
	}

}
