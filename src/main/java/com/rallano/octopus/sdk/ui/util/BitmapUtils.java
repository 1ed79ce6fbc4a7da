/*
 * Reads image files or app assets into bitmaps. A file image can be scaled to a target width, with
 * its height set from the aspect ratio. A file error is logged and an asset error is swallowed. In
 * both cases the caller gets whatever value had been reached, often null.
 */
package com.rallano.octopus.sdk.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.IoUtils;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * With isZoom the file is read twice: once fully, then again for its bounds only, to get the
	 * size. For example, a 400x300 image with zoomedWidth 200 gives scale 0.5 and zoomedHeight
	 * 150. If scaling throws, the unscaled bitmap that was already decoded is returned.
	 */
	public static Bitmap decodeScaledBitmap(String imagePath, boolean isZoom, int zoomedWidth) {
		Bitmap bitmap = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(imagePath);
			bitmap = BitmapFactory.decodeStream(is);
			if (isZoom) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, options);
				float scale = zoomedWidth / (float) options.outWidth;
				int zoomedHeight = (int) (options.outHeight * scale);

				ConsoleLogger
						.debug("%s readBitmap {zoomedWidth=%d,zoomedHeight=%d}", "octui#", zoomedWidth, zoomedHeight);
				bitmap = Bitmap.createScaledBitmap(bitmap, zoomedWidth, zoomedHeight,
						true);
			}
		} catch (Exception e) {
			ConsoleLogger.error(e);
		} finally {
			// Runs on both the success path and the failure path, so the file stream is released
			// even after a decode error.
			IoUtils.closeQuietly(is);
		}
		return bitmap;
	}

	/**
	 * Returns null when the asset cannot be opened or read. Data that cannot be decoded still
	 * yields a drawable, wrapped around the null that decodeStream returns.
	 */
	public static BitmapDrawable loadAssetDrawable(Context context, String assetsPath) {
		BitmapDrawable bitmapDrawable = null;
		try (InputStream is = context.getAssets().open(assetsPath)) {
			bitmapDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
		} catch (Exception e) {
		}
		return bitmapDrawable;
	}
}
