/*
 * Builds a centered ImageView from XML attributes and hands the loading of its image to
 * TaskExecutor. The "src" attribute names the image, and "widthScale", clamped to 0..1, requests
 * scaling to a fraction of the available width. All other attributes go to applyAttribute. The
 * bitmap arrives later through BitmapLoadTask and BitmapSetTask, which read context and image
 * directly.
 */
package com.rallano.octopus.sdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import org.xml.sax.Attributes;

import com.rallano.octopus.sdk.engine.UIManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;
import com.rallano.octopus.sdk.ui.util.UiUtils;
import com.rallano.octopus.sdk.util.DeviceUtils;

public class ImageElement extends XmlViewBuilder {
	Context context;
	ImageView image;

	public ImageElement(Context ctx, Attributes attrs) {
		super(attrs);

		context = ctx;

		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER);

		layoutParams.gravity = Gravity.CENTER;

		loadImage();
	}

	public void loadImage() {
		String src = null;

		// portrait unless the display is rotated by 90 or 270 degrees
		boolean portrait = true;

		int orientation = DeviceUtils.getDisplayRotation(context);
		if (Surface.ROTATION_90 == orientation || Surface.ROTATION_270 == orientation) {
			portrait = false;
		} else if (Surface.ROTATION_0 == orientation || Surface.ROTATION_180 == orientation) {
			portrait = true;
		}

		float widthScale = 0.0f;
		int len = attributes.getLength();
		for (int i = 0; i < len; i++) {
			String qName = attributes.getQName(i);
			String value = attributes.getValue(i);
			if ("src".equalsIgnoreCase(qName)) {
				ConsoleLogger.debug("%s image src =>> %s", "octui#", value);
				src = value;
			} else if ("widthScale".equalsIgnoreCase(qName)) {
				widthScale = UiUtils.parseFloat(value);
				if (widthScale < 0.0f)
					widthScale = 0.0f;
				if (widthScale > 1.0f)
					widthScale = 1.0f;
			} else {
				applyAttribute(image, qName, value);
			}
		}

		// Without a "src", no load task is started and the ImageView stays empty.
		if (!TextUtils.isEmpty(src)) {
			// zoom for fit or not.
			int zoomedWidth = 0;

			// A widthScale of 0, the default, disables zooming and leaves zoomedWidth at 0.
			boolean zoom = widthScale > 0.0f;
			UIManager uiManager = UIManager.getInstance();
			if (zoom) {
				// Example: widthScale 0.5, a width of 1080 and margins of 20 and 20 give (int)(0.5
				// * 1040) = 520. In landscape, UIManager's height minus the top and bottom margins
				// is used instead.
				if (portrait) {
					zoomedWidth = (int) (widthScale
							* (uiManager.getWidth(context) - layoutParams.leftMargin - layoutParams.rightMargin));

				} else {
					zoomedWidth = (int) (widthScale
							* (uiManager.getHeight(context) - layoutParams.topMargin - layoutParams.bottomMargin));
				}
			}
			ConsoleLogger.debug("%s OctImageView parseAttributes zoomedWidth=%d,bVScreen=" + portrait,
					"octui#", zoomedWidth);
			TaskExecutor.execute(new BitmapLoadTask(this, uiManager, src, zoom, zoomedWidth));
		}
	}

	@Override
	public View createView() {
		return image;
	}
}
