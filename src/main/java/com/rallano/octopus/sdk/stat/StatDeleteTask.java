package com.rallano.octopus.sdk.stat;

/**
 * Deletes uploaded stat rows. id is the comma-joined id list built in uploadPending, such as
 * "3,4,5".
 */
class StatDeleteTask implements Runnable {

	final StatReporter reporter;
	final String id;

	StatDeleteTask(StatReporter reporter, String id) {
		this.reporter = reporter;
		this.id = id;
	}

	@Override
	public void run() {
		reporter.statDao.delete(this.id);

	}

}
