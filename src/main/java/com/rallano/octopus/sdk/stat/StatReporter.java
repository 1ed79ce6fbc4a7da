/*
 * Collects script stat lines in a static in-memory list, moves them to the database through
 * StatStore, and uploads the stored rows. addStat formats a line and queues it under a shared
 * lock. flush, called by the monitor thread, writes the queue at most every 10 s and starts an
 * upload at most every 8 minutes, while flushToDb writes with neither limit. An upload reads all
 * stored rows and sends them on a task thread with this object as the listener; on success,
 * deletion of the sent ids is queued.
 */
package com.rallano.octopus.sdk.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.config.AppConfig;
import com.rallano.octopus.sdk.db.dao.StatStore;
import com.rallano.octopus.sdk.stat.model.StatRecord;
import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.http.request.HttpRequest;
import com.rallano.octopus.sdk.lib.http.callback.RequestListener;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.core.net.RequestFactory;
import com.rallano.octopus.sdk.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class StatReporter implements RequestListener{

	Context context;
	StatStore statDao;

	private boolean uploading;
	private long lastFlushTime;
	private long lastUploadTime;

	private static StatReporter instance;
	/**
	 * Static and guarded by lock. It is cleared only after StatStore.insert reports success, so a
	 * failed insert keeps the lines for the next flush.
	 */
	private static final List<String> pendingStats = new ArrayList<String>();

	private static final Object lock = new Object();

	private StatReporter(Context context) {
		this.context = context;
		statDao = new StatStore(context);
	}

	/**
	 * 获取StaReporter实例
	 */
	public synchronized static StatReporter getInstance(Context context) {
		if (instance == null) {
			instance = new StatReporter(context);
		}
		return instance;
	}

	/**
	 * 添加一条新的运行脚本的统计记录
	 */
	public static void addStat(String scriptId, String eventKey,
			String actionKey, String desc) {

		// Stats without a script id are dropped, and null or empty parts become empty strings.
		if (TextUtils.isEmpty(scriptId))
			return;

		eventKey = TextUtils.isEmpty(eventKey) ? "" : eventKey;
		actionKey = TextUtils.isEmpty(actionKey) ? "" : actionKey;
		desc = TextUtils.isEmpty(desc) ? "" : desc;

		StringBuilder stat = new StringBuilder();
		stat.append(scriptId).append('`');
		stat.append(eventKey).append('`');
		stat.append(actionKey).append('`');
		stat.append(desc);

		enqueue(stat.toString());
	}

	/**
	 * 将数据添加到统计队列。
	 * <p>
	 * 注意：这里使用同步方式，确保在线程安全下能正常事务调用
	 */
	private static void enqueue(String item) {
		synchronized (lock) {
			// for debug
			ConsoleLogger.debug("%s addStat >>>>>> %s", "stat#", item);
			pendingStats.add(item);
		}
	}

	/**
	 * 保存到数据库
	 * <p>
	 * 1. 为防止高频操作，每隔10s才开始保存各条统计信息到数据库<br/>
	 * 2. 每隔8分钟尝试统计数据上传动作。
	 * <p>
	 * 注意：这里使用同步方式，确保在线程安全下能正常事务调用
	 */
	public void flush() {
		synchronized (lock) {
			// for debug
			ConsoleLogger.debug("%s flush !!", "stat#");
			
			// An empty queue returns here, so an upload is attempted only on a flush that found
			// queued lines.
			if (pendingStats.size() == 0) {
				return;
			}
			
			// 10秒钟才开始保存一次内存数据(防止高频率相关操作)
			long now = System.currentTimeMillis();
			// The first flush writes at once because lastFlushTime starts at 0. After a write at
			// time t, a flush at t+9 s skips writing and one at t+11 s writes. A failed insert
			// still moves lastFlushTime, so the retry waits another 10 s.
			if (lastFlushTime == 0 || (lastFlushTime + 10 * 1000L < now)) {

				lastFlushTime = now;
				if (statDao.insert(pendingStats)) {
					pendingStats.clear();
				}
			}
			
			if (!uploading) {
				// 最少间隔8分钟才开始尝试发起统计数据上传动作
				now = System.currentTimeMillis();
				// Upload is attempted at most once per 8 minutes. uploading is set here and
				// cleared in onSuccess or onFailure for request id 10002, or at once when nothing is
				// pending or no script is current.
				if (lastUploadTime == 0 || (lastUploadTime + 8 * 60 * 1000L < now)) {
					lastUploadTime = now;
					uploading = true;
					// uploadPending runs while lock is held, so addStat callers wait while the
					// stored rows are read and the request is built. The network send itself runs
					// on TaskExecutor.
					uploadPending();
				}
			}
		}
	}

	/**
	 * 仅仅是将内存统计数据保存到数据库
	 * <p>
	 * 注意：这里使用同步方式，确保在线程安全下能正常事务调用
	 */
	public void flushToDb() {
		synchronized (lock) {
			if (pendingStats.size() > 0) {
				// for debug
				ConsoleLogger.debug("%s flushToDB ", "stat#");
				if (statDao.insert(pendingStats)) {
					pendingStats.clear();
				}
			}
		}
	}

	/**
	 * 上传数据
	 */
	private void uploadPending() {
		
		// 批量读取所有待上传的统计数据
		List<StatRecord> records = statDao.queryAll();
		
		// 没有待上传的统计数据
		if (records == null || records.size() <= 0) {
			uploading = false;
			return;
		}

		StringBuilder ids = new StringBuilder();

		StringBuilder datas = new StringBuilder();
		for (StatRecord record : records) {
			ids.append(record.id).append(',');
			datas.append(record.data).append("\n");
		}

		// Drops the trailing comma: ids 3, 4 and 5 build 3,4,5, and this step turns that into
		// 3,4,5. records is non-empty here, so there is always a comma to remove.
		ids.deleteCharAt(ids.length() - 1);

		ConsoleLogger.debug("%s upload Ids= %s", "stat#", ids.toString());

		// for debug
		ConsoleLogger.debug("%s upload datas=\n %s", "stat#", datas.toString());

		// 待上传记录的id
		String lastIds = ids.toString();
		// 要上传的统计数据
		String stats = datas.toString();

		// 当前待上传的脚本信息
		ScriptEntry scriptEntry = EngineManager.getInstance().getCurrentEntry();
		// With no current script nothing is sent and the rows stay stored. Since lastUploadTime
		// was already set, the next attempt comes 8 minutes later.
		if (scriptEntry == null) {
			uploading = false;
		} else {


			PackageInfo packageInfo = PackageUtils.getPackageInfo(context,
					scriptEntry.pkgName);
			// 0 is sent when the package's info cannot be read.
			int appVersionCode = 0;
			if (packageInfo != null) {
				appVersionCode = packageInfo.versionCode;
			}

			// 预先构建统计请求，只差请求执行
			HttpRequest request = RequestFactory.createStatRequest(
					scriptEntry.appName, scriptEntry.pkgName,
					scriptEntry.appVersion, appVersionCode,
					scriptEntry.scriptVersion, lastIds,AppConfig.appId,  stats);
			
			// 统计数据上传
			TaskExecutor.execute(new StatUploadTask(this, request));

		}
	}

	@Override
	public void onSuccess(HttpRequest request, Bundle extras) {
		
		// 统计上传结束（10002为统计上传请求的id）
		if (request.getType() == 10002) {
			// Cleared before the delete is queued, so deletion does not hold up the next upload
			// window.
			uploading = false;

			// 上传成功后需要将已成功上传的数据从数据库中remove掉
			String lastIds = extras.getString("ids");
			// Only the ids returned in extras under ids are deleted. If none come back, the rows
			// stay and are sent again on a later upload.
			if (!TextUtils.isEmpty(lastIds)) {
				TaskExecutor.execute(new StatDeleteTask(this, lastIds));
			}

		}
	}

	@Override
	public void onFailure(HttpRequest request, Bundle extras, int errorCode,
			int responseCode) {
		
		// 统计上传结束
		if (request.getType() == 10002) {
			// On failure the rows stay in the database and are sent again on a later upload.
			uploading = false;
		}
	}
}
