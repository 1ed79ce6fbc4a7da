/*
 * Shows a short message in its own window: it fades in, stays for a while, then fades out and is
 * removed. show() lazily builds one shared FloatToastView and posts the text as message 0 to a
 * Handler on the main looper. handleText drops any pending fade (1) or removal (2), then showText
 * sizes, places and adds or updates the window and schedules message 1. fadeOut schedules message
 * 2, which removes the view. The showing and hiding flags change only inside these handler-driven
 * methods on the main thread.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

/**
 * 悬浮窗形式的 Toast 提示
 */
public class FloatToast {
	
	/**
	 * One view serves every call; it is built from the first non-null context passed to show and
	 * keeps that context.
	 */
	private static FloatToastView sView;

	/**
	 * Synchronization covers only the lazy creation; the text itself is shown later on the main
	 * thread.
	 */
	public static synchronized void show(Context context, String text) {
		if (context == null) {
			return;
		}

		if (sView == null) {
			sView = FloatToastView.create(context);
		}
		
		sView.postText(text);
	}
	 

	/**
	 * 显示在窗口上的 Toast 视图，淡入后停留一段时间再淡出移除
	 */
	static class FloatToastView extends FrameLayout {
		private static final Interpolator interpolator = new DecelerateInterpolator();

		/**
		 * Time the text stays fully visible after fading in; create passes 2000 ms.
		 */
		private final long durationMillis;
		private final WindowManager windowManager;
		private final Handler handler;
		private final TextView textView;
		private final Paint paint;
		final RectF backgroundRect;
		float cornerRadius;

		/**
		 * showing is true while the view is attached to the window manager; hiding is true from
		 * the start of a fade-out until removal.
		 */
		private boolean showing;
		private boolean hiding;

		private Animation animation;

		private static FloatToastView create(Context context) {
			return new FloatToastView(context, 2000);
		}

		private FloatToastView(Context context, long durationMillis) {
			super(context);

			this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// The main looper makes window changes and animations run on the UI thread, whatever
			// thread calls show.
			this.handler = new MessageHandler(Looper.getMainLooper());

			//画笔
			paint = new Paint();
			paint.setAntiAlias(true);
			int smoke = 0xEE141414;
			paint.setColor(smoke);
			paint.setStyle(Paint.Style.FILL);
			backgroundRect = new RectF();

			this.durationMillis = durationMillis;

			textView = new FloatTextView(this, context);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			textView.setTextColor(Color.WHITE);
			textView.setSingleLine(false);
			textView.setGravity(Gravity.CENTER);

			this.addView(textView);
		}

		public void postText(String text) {
			// 0: 显示文字
			Message message = handler.obtainMessage(0);
			message.obj = text;
			// Message 0 reaches handleText on the main thread.
			message.sendToTarget();
		}

		private int measureTextWidth(String text) {
			// Null or empty text measures as width 0.
			if (textView != null && textView.getPaint() != null && !TextUtils.isEmpty(text)) {
				return (int) textView.getPaint().measureText(text);
			}
			return 0;
		}

		private void updateLayout(WindowManager.LayoutParams layoutParams) {
			try {
				// The first call adds the view and later calls update that same view, so at most
				// one window is ever attached.
				if (showing) {
					this.windowManager.updateViewLayout(this, layoutParams);
				} else {
					this.windowManager.addView(this, layoutParams);
					this.showing = true;
				}
			} catch (Exception e) {
				ConsoleLogger.error(e);
			}
		}

		private void removeFromWindow() {
			if (showing) {
				try {
					windowManager.removeView(this);
					// Both flags are reset only when removal succeeds.
					showing = false;
					hiding = false;
				} catch (Exception e) {
					ConsoleLogger.error(e);
				}
			}
		}

		private void showText(String text) {
			// Any running fade is cancelled so the new text starts from a fresh fade-in.
			if (animation != null) {
				animation.cancel();
			}
			int screenWidth = DeviceUtils.getScreenWidth(this.getContext());
			int screenHeight = DeviceUtils.getScreenHeight(this.getContext());
			//默认最大宽度
			int maxWidth = (int) (screenWidth * 0.667F);
			//默认宽度
			int defaultWidth = 60 + measureTextWidth(text);
			// For example, on a 1080x1920 screen the max width is 720; text measuring 300 px gives
			// a width of 360, left = (1080 - 360) / 2 = 360, top = 1440, and a max text height of
			// 480.
			int windowWidth = Math.min(maxWidth, defaultWidth);
			int left = (screenWidth - windowWidth) / 2;
			//默认位置, 75%处
			int top = (int) (screenHeight * 0.75F);

			textView.setText(text);
			textView.setMaxHeight(screenHeight - top);
			textView.setPadding(30, 30, 30, 30);

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// A toast-type window that never takes focus or touch events, so input reaches
			// whatever lies underneath.
			params.type = WindowManager.LayoutParams.TYPE_TOAST;
			params.format = PixelFormat.RGBA_8888;
			params.width = windowWidth;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.x = left;
			params.y = top;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

			updateLayout(params);

			// Animations and the fade timer start only once the view is attached.
			if (showing) {
				animation = new AlphaAnimation(0f, 1f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				animation.setInterpolator(interpolator);
				textView.startAnimation(animation);

				// 1: 开始淡出
				Message message = handler.obtainMessage(1);
				// The fade-out begins 2000 + 200 = 2200 ms after the fade-in starts.
				handler.sendMessageDelayed(message, durationMillis + 200);
			}
		}

		private void fadeOut() {
			// The guard stops a repeated message 1 from restarting a fade-out that is already
			// running.
			if (showing && !hiding) {
				hiding = true;
				if (animation != null) {
					animation.cancel();
				}
				animation = new AlphaAnimation(1f, 0f);
				animation.setDuration(200);
				animation.setInterpolator(interpolator);
				animation.setFillAfter(true);
				textView.startAnimation(animation);

				// 2: 从窗口移除
				Message message = handler.obtainMessage(2);
				// Removal waits the same 200 ms that the fade-out lasts.
				handler.sendMessageDelayed(message, 200);
			}
		}

		private void handleText(Object object) {

			if (object == null) {
				return;
			}
			String text = object.toString();
			ConsoleLogger.debug("handlePutText:" + text);

			// Empty text is ignored, and whatever is already showing is left as it is.
			if (!TextUtils.isEmpty(text)) {
				if (showing) {
					// New text arriving while the toast is up cancels the pending fade and any
					// pending removal, so the toast stays visible and its timer restarts in
					// showText.
					handler.removeMessages(1);
					if (hiding) {
						hiding = false;
						handler.removeMessages(2);
					}
				}
				showText(text);
			}
		}

		private class MessageHandler extends Handler {

			public MessageHandler(Looper looper) {
				super(looper);
			}

            @Override
			public void handleMessage(Message message) {
				if (message == null) {
					return;
				}

				// The codes are 0 for new text, 1 to start the fade-out and 2 to remove the view.
				switch (message.what) {
					case 2:
						removeFromWindow();
						break;
					case 1:
						fadeOut();
						break;
					case 0:
						handleText(message.obj);
						break;
					default:
						break;
				}
			}
		}
	}
}
