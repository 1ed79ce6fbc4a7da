package com.rallano.octopus.sdk.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.config.AppStorage;
import com.rallano.octopus.sdk.db.dao.StatDao;
import com.rallano.octopus.sdk.db.model.StatRecord;
import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.lib.datadroid.requestmanager.Request;
import com.rallano.octopus.sdk.lib.datadroid.requestmanager.RequestManager;
import com.rallano.octopus.sdk.lib.log.Logger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.net.request.RequestFactory;
import com.rallano.octopus.sdk.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class StatManager implements RequestManager.b {
	private static StatManager instance;

	Context context;

	private static final List<String> pendingStats = new ArrayList<String>();
	private static final Object lock = new Object();
	private long lastFlushTime;
	private long lastUploadTime;

	private boolean uploading;
	StatDao dao;

	private StatManager(Context context) {
		this.context = context;
		dao = new StatDao(context);
	}

	public static synchronized StatManager getInstance(Context appContext) {
		if( instance == null ) {
			instance = new StatManager(appContext);
		}

		return instance;
	}

	public static void append(String type, String key1, String key2, String key3) {
		if (TextUtils.isEmpty(type)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(type).append('`');

		if (!TextUtils.isEmpty(key1)) {
			sb.append(key1).append('`');
		} else {
			sb.append("").append('`');
		}

		if (!TextUtils.isEmpty(key2)) {
			sb.append(key2).append('`');
		} else {
			sb.append("").append('`');
		}

		if (!TextUtils.isEmpty(key3)) {
			sb.append(key3);
		} else {
			sb.append("");
		}

		enqueue(sb.toString());
	}

	private static void enqueue(String item) {
		synchronized(lock) {
			Logger.log("%s addStat >>>>>> %s", "stat#", item);
			pendingStats.add(item);
		}
	}
	
	public void flush() {
		synchronized (lock) {
			Logger.log("%s flush !!", "stat#");
			if (pendingStats.size() == 0) {
				return;
			}
			long now = System.currentTimeMillis();
			// 10s
			if (lastFlushTime == 0 || lastFlushTime + 10 * 1000 < now) {
				lastFlushTime = now;

				boolean ok = dao.saveStats(pendingStats);
				if (ok) {
					pendingStats.clear();
				}
			}

			// 8min
			if (!uploading) {
				now = System.currentTimeMillis();
				if (lastUploadTime == 0 || lastUploadTime + 480 * 1000 < now) {
					lastUploadTime = now;
					uploading = true;
					upload();
				}
			}
		}
	}
	
	public void flushToDb() {
		synchronized (lock) {
			if (pendingStats.size() > 0) {
				Logger.log("%s flushToDB ", "stat#");
				boolean ok = dao.saveStats(pendingStats);
				if (ok) {
					pendingStats.clear();
				}
			}
		}
	}

	private void upload() {
		List<StatRecord> ids = dao.getPendingIds();
		if (ids == null || ids.size() <= 0) {
			// no request is sent, so no callback will clear the flag
			uploading = false;
			return;
		}

		StringBuilder sbIds = new StringBuilder();
		StringBuilder sbAppend = new StringBuilder();
		for (StatRecord id : ids) {
			sbIds.append(id.id).append(',');
			sbAppend.append(id.data).append("\n");
		}
		sbIds.deleteCharAt(sbIds.length() - 1);

		Logger.log("%s upload Ids= %s", "stat#", sbIds.toString());
		Logger.log("%s upload datas=\n %s", "stat#", sbAppend.toString());
		
		ScriptEntry entry = EngineManager.getInstance().getCurrentEntry();
		if( entry != null ) {
			PackageInfo packageInfo = PackageUtils.getPackageInfo(context, entry.pkgName);
			int versionCode = 0;
			if( packageInfo != null ) {
				versionCode = packageInfo.versionCode;
			}
			Request request = RequestFactory.buildStatUpload(entry.appName, entry.pkgName, entry.appVersion, 
					versionCode, entry.scriptVersion, sbIds.toString(), AppStorage.SDK_VERSION, sbAppend.toString());
			TaskExecutor.postMain(new StatUploadTask(this, request));
		} else {
			uploading = false;
		}
	}

	@Override
	public void a(Request request, Bundle result) {
		int action = request.a();
		if( action == 10002 ) {
			uploading = false;
			String ids = result.getString("ids");
			if( !TextUtils.isEmpty(ids) ) {
				TaskExecutor.execute(new StatIdsTask(this, ids));
			}
		}
	}

	@Override
	public void a(Request request, Bundle errorData, int requestType,
			int errorCode) {
		int action = request.a();
		if( action == 10002 ) {
			uploading = false;
		}
	}
}
