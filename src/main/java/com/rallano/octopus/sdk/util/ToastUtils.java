/*
 * Shows short messages in a floating toast-type window built from one shared ToastView, created
 * from the first non-null context passed to show. Each show call stores duration and position and
 * posts the text to a main-looper handler, which adds or updates the window, fades the text in,
 * schedules a fade-out after the duration and then removes the window. Handler message 0 displays
 * text, 1 starts the fade-out and 2 removes the window; new text cancels pending 1 and 2 so the
 * timer restarts.
 */
package com.rallano.octopus.sdk.util;

import android.content.Context;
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

public class ToastUtils {

	private static ToastView toastView;
	
	/**
	 * A null context is ignored; later contexts never replace the one the view was built with.
	 */
	public static synchronized void show(Context context, String message) {
		if(context != null) {
			if(toastView == null) {
				toastView = ToastView.create(context);
			}
			toastView.show(message);
		}
	}
	
	public static synchronized void show(Context context, String message, int duration, int x, int y) {
		if(context != null) {
			if(toastView == null) {
				toastView = ToastView.create(context);
			}
			toastView.showAt(message, duration, x, y);
		}
	}
	
	static class ToastView extends FrameLayout {
		
		private static final Interpolator interpolator = new DecelerateInterpolator();
		
		private long duration;
		
		private int xPercent;
		
		private int yPercent;
		
		private boolean fadingOut;
		
		private boolean attached;
		
		private Animation currentAnimation;
		
		private final TextView textView;
		
		private final Paint paint;
		
		final RectF rect;
		
		float radius;
		
		private final WindowManager windowManager;
		
		private final Handler handler;
		
		private static ToastView create(Context context) {
			return new ToastView(context);
		}
		
		private ToastView(Context context) {
			super(context);
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			handler = new ToastHandler(Looper.getMainLooper());
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xee141414);
			paint.setStyle(Paint.Style.FILL);
			rect = new RectF();
			
			textView = new ToastTextView(this, context);		
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			textView.setTextColor(0xffffffff);
			textView.setSingleLine(false);
			textView.setGravity(Gravity.CENTER);
			addView(textView);
		}
		
		public void show(String message) {
			// Defaults to two seconds, centred horizontally and three quarters of the way down the
			// free space.
			showAt(message, 2000, 50, 75);
		}
		
		// Positions are percentages of the free screen space, clamped to 0..100.
		public void showAt(String message, int duration, int xPosition, int yPosition) {
			this.duration = duration;
			// Negative durations become 0, leaving only the 200 ms fade-in before the fade-out
			// starts.
			this.duration = this.duration > 0 ? this.duration : 0;
			xPercent = xPosition;
			yPercent = yPosition;
			xPercent = xPercent > 100 ? 100 : xPercent;
			xPercent = xPercent < 0 ? 0 : xPercent;
			yPercent = yPercent > 100 ? 100 : yPercent;
			yPercent = yPercent < 0 ? 0 : yPercent;
			
			// Only the text travels in the message; duration and percentages are read later on the
			// main thread, so a second call made before the first is handled uses the newer
			// values.
			Message msg = handler.obtainMessage(0);
			msg.obj = message;
			msg.sendToTarget();
		}
		
		/**
		 * Measures the text as one line, returning 0 for empty text.
		 */
		private int measureTextWidth(String text) {
			int length = 0;
			if(textView != null && textView.getPaint() != null && !TextUtils.isEmpty(text)) {
				length = (int) textView.getPaint().measureText(text);
			}
			return length;
		}
		
		/**
		 * If adding throws, attached stays false, so displayText starts no animation and schedules
		 * no fade-out.
		 */
		private void addOrUpdateView(WindowManager.LayoutParams params) {
			try {
				if (attached) {
					windowManager.updateViewLayout(this, params);
				} else {
					windowManager.addView(this, params);
					attached = true;
				}
			} catch(Exception e) {
				ConsoleLogger.error(e);
			}
		}
		
		/**
		 * Clears fadingOut as well, so the next text re-adds the window fresh.
		 */
		private void hide() {
			if(attached) {
				try {
					windowManager.removeView(this);
					attached = false;
					fadingOut = false;
				} catch(Exception e) {
					ConsoleLogger.error(e);
				}
			}
		}
		
		/**
		 * Padding in pixels on each side of the text; posHeight is subtracted twice from the
		 * screen height when placing vertically.
		 */
		private static final int posWidth = 30;
		
		private static final int posHeight = 60;
		
		private void displayText(String text) {
			if(currentAnimation != null) {
				currentAnimation.cancel();
			}
			
			int screenWidth = DeviceUtils.getScreenWidth(getContext());
			int screenHeight = DeviceUtils.getScreenHeight(getContext());
			// Worked example: on a 1080 by 1920 screen with text measuring 400, width is min(720,
			// 460) = 460, x = (1080-460)*50/100 = 310 and y = (1920-120)*75/100 = 1350.
			int maxWidth = (int) (0.667f * screenWidth);
			int textWidth = measureTextWidth(text) + 2 * posWidth;
			int width = maxWidth > textWidth ? textWidth : maxWidth;
			int x = (screenWidth - width) * xPercent / 100;
			int y = (screenHeight - 2 * posHeight) * yPercent / 100;
			ConsoleLogger.debug("left " + x + " top " + y);
			
			textView.setText(text);
			// Caps the height at the space below the top edge, 570 in the example.
			textView.setMaxHeight(screenHeight - y);
			textView.setPadding(posWidth, posWidth, posWidth, posWidth);
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_TOAST;
			params.format = PixelFormat.RGBA_8888;
			params.width = width;
			params.height = LayoutParams.WRAP_CONTENT;
			params.x = x;
			params.y = y;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			addOrUpdateView(params);
			
			if(attached) {
				currentAnimation = new AlphaAnimation(0.0f, 1.0f);
				currentAnimation.setDuration(200);
				currentAnimation.setFillAfter(true);
				currentAnimation.setInterpolator(interpolator);
				textView.startAnimation(currentAnimation);
				
				Message msg = handler.obtainMessage(1);
				// The extra 200 ms covers the fade-in, so the text stays fully visible for the
				// whole duration.
				handler.sendMessageDelayed(msg, duration + 200);
			}
		}
		
		private void fadeOut() {
			// The guard stops a repeated fade-out from restarting the animation or queuing a
			// second removal.
			if(attached && !fadingOut) {
				fadingOut = true;
				if(currentAnimation != null) {
					currentAnimation.cancel();
				}
				currentAnimation = new AlphaAnimation(1.0f, 0.0f);
				currentAnimation.setDuration(200);
				currentAnimation.setInterpolator(interpolator);
				currentAnimation.setFillAfter(true);
				textView.startAnimation(currentAnimation);
				
				Message msg = handler.obtainMessage(2);
				handler.sendMessageDelayed(msg, 200);				
			}
		}
		
		private void handleText(Object object) {
			// Null or empty text is dropped without touching the current toast.
			if(object == null) {
				return;
			}
			
			String text = object.toString();
			ConsoleLogger.debug("handlePutText:" + text);			
			if(!TextUtils.isEmpty(text)) {
				if(attached) {
					// A fade already running is marked finished here, and displayText then cancels
					// its animation before fading the new text in.
					handler.removeMessages(1);
					if(fadingOut) {
						fadingOut = false;
						handler.removeMessages(2);
					}
				}
				displayText(text);
			}
		}
		
		private class ToastHandler extends Handler {
			
			public ToastHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				if(msg == null) {
					return;
				}
				
				switch(msg.what) {
				case 0:
					handleText(msg.obj);
					break;
					
				case 1:
					fadeOut();
					break;
					
				case 2:
					hide();
					break;
					
				default:
					break;
				}
			}
		}
	}
}
