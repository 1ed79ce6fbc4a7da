/*
 * Creates a new operation object for a numeric service id, and keeps one shared factory that is
 * built on first request using double-checked locking.
 */
package com.rallano.octopus.sdk.net.service;

import android.content.Context;

import com.rallano.octopus.sdk.lib.datadroid.d.d;
import com.rallano.octopus.sdk.net.operation.AccountService;
import com.rallano.octopus.sdk.net.operation.ConfigService;
import com.rallano.octopus.sdk.net.operation.LoginService;
import com.rallano.octopus.sdk.net.operation.PaymentService;
import com.rallano.octopus.sdk.net.operation.UpdateService;

public final class NetModuleFactory extends d {
	/**
	 * Volatile so that a thread which sees a non-null instance outside the lock also sees it fully
	 * constructed.
	 */
	private static volatile NetModuleFactory instance;

	public static NetModuleFactory getInstance(Context context) {
		// Only the first caller's context is used; contexts passed on later calls are ignored.
		if (instance == null) {
			synchronized (NetModuleFactory.class) {
				if (instance == null) {
					instance = new NetModuleFactory(context);
				}
			}
		}

		return instance;
	}

	public NetModuleFactory(Context context) {
		super(context);
	}

	@Override
	protected int c() {
		return 1;
	}

	@Override
	public d.a a(int service) {
		d.a result = null;
		switch (service) {
			case 10001:
				result = new ConfigService();
				break;
			case 10002:
				result = new LoginService();
				break;
			case 10003:
				result = new AccountService();
				break;
			case 10004:
				result = new PaymentService();
				break;
			case 10005:
				result = new UpdateService();
				break;
		}
		
		return result;
	}
}
