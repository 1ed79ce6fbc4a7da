package com.uc.browser;

import com.uc.base.data.adapter.QuakeAdapterHelper;
import com.uc.base.data.core.Quake;

/**
 * Static helpers that load and save Quake objects through QuakeAdapterHelper, plus an instance
 * delete method.
 */
public class DataService {
	
	/**
	 * 数据存储项
	 */
	public static class DataEntry {
		/**
		 * 版本号
		 */
		public byte mVer = 0;
		/**
		 * 数据
		 */
		public byte[] mData = null;
		
		/**
		 * 构造函数
		 * 
		 * @param ver
		 *            版本号
		 * @param data
		 *            数据
		 */
		public DataEntry(byte ver, byte[] data) {
			mVer = ver;
			mData = data;
		}

		/**
		 * 构造函数
		 * 
		 * @param data
		 *            数据
		 */
		public DataEntry(byte[] data) {
			// Version defaults to 1 when none is given.
			mVer = 1;
			mData = data;
		}
	}
	
	/**
	 * 载入数据
	 * 
	 * @param dirName
	 *            文件夹名称，不能为空
	 * @param saveKey
	 *            本地保存的名称，不能为空
	 * @param objClass
	 *            对象类型，不能为空
	 * 
	 * @return T(继承自Quake) 数据对象
	 * 
	 * @throws QuakeException
	 */
	public static <T extends Quake> T load(String dirName, String saveKey,
			Class<T> objClass) throws QuakeException {
		if (dirName == null || dirName.length() == 0 || saveKey == null
				|| saveKey.length() == 0 || objClass == null) {
			throw new QuakeException("invalid arguments");
		} else {
			// 使用adapter来读取数据载体
			DataEntry data = QuakeAdapterHelper.getInstance().load(dirName,
					saveKey);
			if (data == null) {
				throw new QuakeException("load fail");
			} else {
				// quake对象
				Quake result = null;

				// 创建实例
				try {
					// Needs a no-argument constructor that newInstance can reach; any failure here
					// is rethrown as QuakeException.
					result = objClass.newInstance();
				} catch (Throwable ex) {
					throw new QuakeException(ex);
				}

				// 执行解析
				boolean success = false;
				try {
					// parseFrom can either throw or return false; both end as a QuakeException, so
					// callers deal with one exception type.
					success = result.parseFrom(data);
				} catch (Throwable ex) {
					throw new QuakeException(ex);
				}

				// 返回结果
				if (success == false) {
					throw new QuakeException("parse fail");
				} else {
					// The cast holds because result was created from objClass.
					return (T) result;
				}
			}
		}
	}

	/**
	 * 保存数据
	 * 
	 * @param dirName
	 *            文件夹名称，不能为空
	 * @param saveKey
	 *            本地保存的名称，不能为空
	 * @param quakeData
	 *            数据对象
	 * 
	 * @return boolean 是否保存成功
	 */
	public static boolean save(String dirName, String saveKey, Quake quakeData) {
		// 执行保存逻辑
		try {
			// This method never throws: invalid arguments raise a QuakeException that the catch
			// below turns into false.
			if (dirName == null || dirName.length() == 0 || saveKey == null
					|| saveKey.length() == 0 || quakeData == null) {
				throw new QuakeException("invalid arguments");
			} else {
				// 将对象数据转化为字节流，执行保存逻辑
				return QuakeAdapterHelper.getInstance().save(dirName, saveKey,
						quakeData.toByteArray(), quakeData.version());
			}
		} catch (Throwable e) {
			// Every failure, including errors in toByteArray or the adapter, is reported only as
			// false.
			return false;
		}
	}

	/**
	 * 删除数据
	 * 
	 * @param dirName
	 *            文件夹名称
	 * @param saveKey
	 *            本地保存的名称
	 * 
	 * @return boolean 是否删除成功
	 */
	public boolean delete(String dirName, String saveKey) {
		// Unlike load and save, the arguments go to the adapter unchecked.
		return QuakeAdapterHelper.getInstance().delete(dirName, saveKey);
	}
	
	/**
	 * 数据存储异常
	 */
	public static class QuakeException extends Exception {

		/**
		 * 序列化id
		 */
		private static final long serialVersionUID = -2432773412806163983L;
		
		/**
		 * 构造函数
		 * 
		 * @param reason
		 *            内容
		 */
		public QuakeException(String reason) {
			super(reason);
		}

		/**
		 * 构造函数
		 * 
		 * @param throwable
		 *            原始异常
		 */
		public QuakeException(Throwable throwable) {
			super(throwable);
		}
		
	}
}
