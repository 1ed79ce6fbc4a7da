package com.rallano.octopus.sdk.stat;

/**
 * Deletes uploaded stat rows. ids is the comma-joined id list built in uploadPending, such as
 * "3,4,5".
 */
class StatDeleteTask implements Runnable {

	final StatReporter reporter;
	final String ids;

	StatDeleteTask(StatReporter reporter, String ids) {
		this.reporter = reporter;
		this.ids = ids;
	}

	@Override
	public void run() {
		reporter.statDao.delete(this.ids);

	}

}
