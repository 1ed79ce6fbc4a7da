/*
 * Uploads a local file as the raw body of a POST and reports whether the server accepted it.
 * handle checks the file named by the "filePath" param, builds the URL with buildUploadUrl from
 * the "vno" param, streams the file in 4096-byte chunks, then reads the reply with readStream and
 * parses it into an ApiResponse. The returned bundle gets "result" true only for a success state.
 * Streams and the connection are closed in the finally block on every path.
 */
package com.rallano.octopus.retina.task;

import android.content.Context;
import android.os.Bundle;

import com.rallano.octopus.retina.net.factory.TaskFactory;
import com.rallano.octopus.retina.upload.UploadHelper;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.net.dispatch.RequestDispatcher;
import com.rallano.octopus.sdk.lib.net.request.HttpRequest;
import com.rallano.octopus.sdk.protocol.json.ApiResponse;
import com.rallano.octopus.sdk.protocol.json.StateResult;
import com.rallano.octopus.sdk.util.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class FileUploader implements RequestDispatcher.RequestHandler {
	
	@Override
	public Bundle handle(final Context context, final HttpRequest request) {
		final String filePath = request.getParam("filePath");
		File uploadFile = new File(filePath);
		
		// A directory counts as missing, so both it and an absent path return null.
		if (!uploadFile.exists() || !uploadFile.isFile()) {
			ConsoleLogger.warn("file does not exist, path: " + filePath);
			return null;
		}
		// The bundle starts empty and stays empty on every failure, which is how a failed upload
		// differs from a missing file.
		final Bundle result = new Bundle();
		final String versionNo = request.getParam("vno");
		String url = buildUploadUrl(context, request, versionNo);
		ConsoleLogger.debug("UploadFile url: " + url);
		
		HttpURLConnection urlConnection = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			final URL httpUrl = new URL(url);
			urlConnection = (HttpURLConnection)httpUrl.openConnection();
			// Three seconds for connecting and three for each read; a slow server raises an
			// IOException caught below.
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			final byte[] toSend = new byte[4096];
			int readBytes = 0;
			bis = new BufferedInputStream(new FileInputStream(filePath));
			bos = new BufferedOutputStream(urlConnection.getOutputStream());
			// Only readBytes are written per pass, because the last chunk is usually shorter than
			// the buffer.
			while ((readBytes = bis.read(toSend)) != -1) {
				bos.write(toSend, 0, readBytes);
			}
			bos.flush();
			// The body is completed before getInputStream, which for a non-2xx reply throws an
			// IOException, leaving the result empty.
			bos.close();
			
			String resp = readStream(urlConnection.getInputStream());
			ConsoleLogger.debug("UploadFile response: " + resp);
			
			try {
				ApiResponse response = new ApiResponse(resp);
				StateResult state = StateResult.parse(response.getState());
				if (state != null && state.isSuccess()) {
					result.putBoolean("result", true);
					ConsoleLogger.debug("UploadFile ok!");
				}
			} catch (JSONException e) {
				ConsoleLogger.warn(e);
			}
		} catch (FileNotFoundException e) {
			ConsoleLogger.warn(e);
		} catch (IOException e) {
			ConsoleLogger.warn(e);
		} finally {
			// Each close swallows its own error so the remaining resources are still released.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}
	
	/** 返回执行结果: 上传成功时 result 为 true; 文件不存在时返回 null */
	public Bundle uploadFile(final Context context, final String filePath) {
		return handle(context, TaskFactory.createUploadRequest(filePath));
	}
	
	private String buildUploadUrl(final Context context, final HttpRequest request, final String versionNo) {
		final String uuid = DeviceInfo.getUuid(context);
		final String chkStr = uuid + versionNo;
		// The check value hashes uuid and version number joined, e.g. uuid "abc" with vno "3"
		// hashes "abc3".
		final String chk = UploadHelper.shortHash(chkStr);
		// <path>?uuid=<uuid>&fr=<fr>&vno=<vno>&ver=500&chk=<chk>&enc=m9&zip=gzip
		StringBuilder query = new StringBuilder();
		query.append("uuid=").append(uuid).append("&fr=").append(DeviceInfo.getFr()).append("&vno=").append(versionNo)
						.append("&ver=500").append("&chk=").append(chk).append("&enc=m9&zip=gzip");
		final String url = request.getPath();
		String requestUrl = UploadHelper.buildUrl(url + "?" + query.toString());
		return requestUrl;
	}
	
	/**
	 * Lines are joined with no separator, so newlines in the reply are dropped; a null stream
	 * throws an IOException that handle catches.
	 */
	private static String readStream(final InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("Ths InputStream is null");
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line = null;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
			in.close();
			in.close();
		}
	}
}
