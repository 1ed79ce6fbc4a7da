/*
 * Shows an inflated layout as a floating, non-focusable system window and lets another thread
 * block until the user answers. A caller gets the shared box from getInstance, calls show, then
 * calls waitForResult. Pressing a button (ButtonClickListener), touching outside the window
 * (TouchLayout) or calling stop each sets result and returned and removes the window. The waiting
 * thread polls these fields, so both are volatile.
 */
package com.rallano.octopus.sdk.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.style.widget.StyleManager;
import com.rallano.octopus.sdk.ui.util.UiUtils;
import com.rallano.octopus.sdk.ui.layout.LayoutInflater2;
import com.rallano.octopus.sdk.widget.ButtonItem;
import com.rallano.octopus.sdk.widget.ScrollContainer;

import java.util.List;

public class MessageBox {
    /**
     * A button click and stop clear this field, but an outside touch does not, so after an outside
     * touch getInstance hands back the same dismissed object.
     */
    static MessageBox instance = null;
    private WindowManager windowManager;
    private TouchLayout container;
    private Context context;
    volatile String result;
    volatile boolean returned = false;
    private int dialogWidth;
    private int dialogHeight;

    private MessageBox(){

    }

    public static MessageBox getInstance(){
        if(instance == null)
            instance = new MessageBox();
        // Resetting returned on every call keeps an earlier answer from ending the next wait;
        // result is not reset, but waitForResult reads it only after returned is true.
        instance.returned = false;
        return instance;
    }

    public void show(Context context, String layoutFile){
        ConsoleLogger.debug("%s messagebox show dialog: "+layoutFile,"octui#");
        this.context = context;
        StyleManager.getInstance().init(this.context);
        UiUtils.initDensity(this.context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        createContainer();
        ContentLayout contentLayout = createContentView(context,layoutFile);
        // createContentParams reads dialogWidth and dialogHeight, which createContentView sets, so
        // the content view must be built before these params are made.
        container.addView(contentLayout, createContentParams());
        // The container is not yet attached or measured at this point, so the logged width and
        // height are normally 0.
        ConsoleLogger.debug("%s messagebox show dialog w=%d,h=%d","octui#",container.getWidth(),container.getHeight());
        windowManager.addView(container, createWindowParams());
    }
    /**
     * 将数值乘以屏幕密度后四舍五入取整
     */
    public static int dpToPx(Context context,float dip) {
       // Example: 400 dp at density 2.625 gives 1050 + 0.5 = 1050.5, which truncates to 1050 px;
       // adding 0.5 before the cast rounds positive values to the nearest integer.
       float scale = context.getResources().getDisplayMetrics().density;
       return (int) (dip * scale + 0.5f);
    }

    private ContentLayout createContentView(Context context,String contentUi) {
        LayoutInflater2 inflate = new LayoutInflater2();
        ScrollContainer octView = inflate.inflate(this.context, contentUi, null);
        // Each button gets its own listener bound to this box; with a null list there are no
        // buttons, so only an outside touch or stop can end the wait.
        final List<ButtonItem> buttonLists = octView.getButtonLists();
        if(buttonLists != null){
            for (ButtonItem buttonItem : buttonLists) {   //轮询给所有button添加一个点击事件
                buttonItem.setOnClickListener(new ButtonClickListener(this));
            }
        }

        // When the view reports it cannot submit, the dialog gets a fixed 400 x 400 dp size;
        // otherwise both dimensions wrap the content.
        if(!octView.canSubmit()){
            ConsoleLogger.debug("%s octView is null","octui#");
            dialogWidth = dpToPx(context,400);
            dialogHeight = dpToPx(context,400);
        }else{
            dialogWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialogHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        ConsoleLogger.debug("%s inflateContentView w=%d,h=%d","octui#",dialogWidth,dialogHeight);
        ContentLayout contentLayout = new ContentLayout(this.context);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.addView(octView, createContentParams());
        return contentLayout;
    }
    /**
     * The same size is used for the inflated view inside ContentLayout, for ContentLayout inside
     * the container, and for the window itself.
     */
    private LinearLayout.LayoutParams createContentParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;
        params.width = dialogWidth;
        params.height = dialogHeight;
        ConsoleLogger.debug("%s getLinearLayoutLayoutParams w=%d,h=%d","octui#",params.width,params.height);
        return params;
    }
    private WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_PHONE is a system window type, so adding it needs the app's overlay permission;
        // FLAG_NOT_FOCUSABLE leaves key input with the window behind, and FLAG_WATCH_OUTSIDE_TOUCH
        // makes touches outside arrive as ACTION_OUTSIDE in TouchLayout.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.CENTER;
        params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        params.width = dialogWidth;
        params.height = dialogHeight;
        ConsoleLogger.debug("%s getLayoutParams w=%d,h=%d","octui#",params.width,params.height);
        return params;
    }
    /**
     * Blocks the calling thread until returned is true. Button clicks and outside touches are
     * handled on the UI thread, so calling this on that thread would keep it from ever seeing an
     * answer.
     */
    public String waitForResult(){
        boolean timeWait = true;
        String tmpStr = "";
        while(timeWait){
            if(returned) {
                tmpStr = result;
                // After an answer is seen, the loop still sleeps one more 200 ms before it exits.
                timeWait = false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; it is logged and the loop goes on polling.
                ConsoleLogger.warn(e);
            }

        }
        return tmpStr;
    }

    /**
     * Ends whichever box is showing with an empty result, which releases any thread waiting in
     * waitForResult.
     */
    public static void stop(){
        if(instance == null) {
            return;
        }
        ConsoleLogger.debug("%s ------stop, set mReturned="+instance.returned,"octui#");
        instance.returned = true;
        instance.result = "";
        instance.dismiss();
        instance = null;

    }
    public void dismiss(){
        // The null check turns a second call into a no-op, for example stop after a button has
        // already dismissed the box.
        if(windowManager != null) {
            windowManager.removeView(container);
            windowManager = null;
        }
    }
    private void createContainer(){
        container = new TouchLayout(this.context);    //new TouchLayout() 继承 LinearLayout
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setOrientation(LinearLayout.VERTICAL);

    }
    class ContentLayout extends LinearLayout{

        public ContentLayout(Context context) {
            super(context);
        }
    }
    class TouchLayout extends LinearLayout{

        public TouchLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            ConsoleLogger.debug("%s --onInterceptTouchEvent="+ev.getAction(),"octui#");
            // Not intercepting ACTION_DOWN lets the touch reach the child views, so buttons inside
            // the container still receive their clicks.
            if(ev.getAction() == MotionEvent.ACTION_DOWN){
                return false;
            }

            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            ConsoleLogger.debug("%s --onTouchEvent="+ev.getAction(),"octui#");
            if(ev.getAction() == MotionEvent.ACTION_UP){

            }else if(ev.getAction() == MotionEvent.ACTION_DOWN){

            }else if(ev.getAction() == MotionEvent.ACTION_OUTSIDE){
                ConsoleLogger.debug("%s ------outside,set mReturned="+returned,"octui#");
                returned = true;
                result = "";
                dismiss();
            }
            return super.onTouchEvent(ev);
        }
    }
}
