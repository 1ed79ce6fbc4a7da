package com.rallano.octopus.sdk.engine2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.rallano.octopus.sdk.engine.ActivityListener;
import com.rallano.octopus.sdk.daemon.CommandHandler;
import com.rallano.octopus.sdk.engine.api.CommandCallback;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 作用:适用于unity或者cocos
 */
public abstract class HookBase<T extends View> extends EngineBase implements ActivityListener.ActivityStateListener {


    private static Method windowManagerGetter;
    private static Field viewsField;

    // 引擎的内部实例
    protected CommandCallback wrapper;

    private static Class<?> windowManagerClass;
    private Object windowManager;
    private CommandHandler dispatcher;
    private T view;

    static {
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                windowManagerClass = Class.forName("android.view.WindowManagerGlobal");
                windowManagerGetter = windowManagerClass.getDeclaredMethod("getInstance");
            } else {
                windowManagerClass = Class.forName("android.view.WindowManagerImpl");
                windowManagerGetter = windowManagerClass.getDeclaredMethod("getDefault");
            }
            windowManagerGetter.setAccessible(true);
            viewsField = windowManagerClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
        } catch (Exception e) {
            // Ignored.
        }
    }

    public HookBase(Context context) {
        super(context);
    }



    @Override
    protected void onPrepare() {

    }

    @Override
    protected int initDaemonState() {
        return initEngine();
    }

    public void activate() {
        onStart();
    }

    public String query(String cmd) {
        return sendCommand(cmd);
    }

    /**
     * findView找到的视图(ScreenCapture截图用)
     */
    public View getView() {
        return view;
    }

    public boolean isHooked() {
        return wrapper != null;
    }

    /**
     * 处理服务发来的命令
     */
    public String sendCommand(String cmd) {
        ConsoleLogger.debug("sendCommand:" + cmd);
        String result = null;
        String[] args;
        // A null or empty cmd returns null without creating the dispatcher. Splitting on a single
        // space keeps interior empty arguments: "cap  1" gives ["cap", "", "1"].
        if (!TextUtils.isEmpty(cmd)) {
            // 解析参数
            if (cmd.contains(" ")) {
                args = cmd.split(" ");
            } else {
                args = new String[]{cmd};
            }
            // 命令分发
            CommandHandler dispatcher = getDispatcher();
            result = dispatcher.execute(args);
        }
        return result;
    }

    /**
     * The search covers every window's view tree depth-first and returns the first match, or null
     * if there is none.
     */
    protected T findView(Class<T> viewClass) {
        List<View> views = getWindowViews();
        ArrayList<T> appViews = new ArrayList<>();
        for (View root : views) {
            collectViews(root, appViews, viewClass);
        }
        ConsoleLogger.debug(viewClass.getName() + " count:" + appViews.size());
        view = appViews.isEmpty() ? null : appViews.get(0);
        return view;
    }

    private void collectViews(View root, ArrayList<T> outputViews,
            Class<T> viewClass) {
        if (root == null) {
            return;
        }
        if (viewClass.isInstance(root)) {
            ConsoleLogger.debug(viewClass.getName() + ":" + root + " w=" +
                    root.getWidth() + " h=" + root.getHeight());
            outputViews.add((T) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); ++i) {
                collectViews(group.getChildAt(i), outputViews, viewClass);
            }
        }
    }

    private List<View> getWindowViews() {
        List<View> views;
        try {
            if (windowManager == null) {
                // The singleton is cached after the first lookup. The getter is static, so the
                // class passed as receiver is ignored.
                windowManager = windowManagerGetter.invoke(windowManagerClass);
            }
            Object objs = viewsField.get(windowManager);
            // mViews is a List on newer platforms and a View array on older ones.
            if (objs instanceof List) {
                views = (List<View>) objs;
            } else {
                views = Arrays.asList((View[]) objs);
            }
        } catch (Exception e) {
            // No windows to search, so findView returns null.
            views = new ArrayList<View>();
            ConsoleLogger.error(e);
        }
        return views;
    }


    /**
     * Synchronized so concurrent commands build only one handler. The handler captures whatever
     * wrapper exists on first use, so commands must arrive after initEngine has set it.
     */
    synchronized private CommandHandler getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandHandler(wrapper);
        }
        return dispatcher;
    }

    /**
     * 返回引擎的初始化状态: 0为成功, 4为找不到视图, 其他为超时
     */
    protected abstract int initEngine();

    public void onStart() {
    }

    public void onStop() {
    }



    public void onInactive() {
        onStop();
    }

    /**
     * The lifecycle forwards below assume wrapper is set. isHooked reports whether it is.
     */
    @Override
    public void onDestroyed() {
        wrapper.onDestroyed();
    }

    @Override
    public void onPaused() {
        wrapper.onPaused();
    }

    @Override
    public void onResumed() {
        wrapper.onResumed();
    }

    @Override
    public void onStarted() {
        ConsoleLogger.debug("LocalEngine, onActivityStarted");
        onStart();
        wrapper.onStarted();
    }

    @Override
    public void onStopped() {
        ConsoleLogger.debug("LocalEngine, onActivityStopped");
        onStop();
        wrapper.onStopped();
    }


}
