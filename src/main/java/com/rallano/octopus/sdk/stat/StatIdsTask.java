package com.rallano.octopus.sdk.stat;

class StatIdsTask implements Runnable {

	final StatManager manager;
	final String ids;
	
	StatIdsTask(StatManager manager, String ids) {
		this.manager = manager;
		this.ids = ids;
	}
	
	@Override
	public void run() {
		manager.dao.deleteByIds(ids);
	}

}
