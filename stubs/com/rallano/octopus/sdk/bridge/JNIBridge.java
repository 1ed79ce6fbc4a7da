// Stand-in for the native engine library: runs Lua scripts with LuaJ (see the class comment).
package com.rallano.octopus.sdk.bridge;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;

import com.rallano.octopus.sdk.engine.EngineManager;
import com.rallano.octopus.sdk.engine.MessageBox;
import com.rallano.octopus.sdk.engine.SoundManager;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.pump.MessagePump;
import com.rallano.octopus.sdk.lib.pump.PumpMessage.MessageType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Stand-in for the native engine library (libsdk.so) behind JNIBridge. Scripts are Lua files run
 * with LuaJ on the calling thread; ".oct" (compiled) scripts are not supported and give -1.
 * <p>
 * Lua functions a script gets, one per Java entry the native engine calls:
 * <pre>
 * toast(msg)               TOSAT_MESSAGE {toast_msg}
 * runApp(pkg, activity)    RUN_APP {pkg, activity}
 * killApp(pid)             KILL_APP {pid}
 * keepScreen(onOff)        KEEP_SCREEN {on_off}, 1 on / 0 off
 * moveWindow(x, y)         MOVE_WINDOW {move_x, move_y}, percent of the screen
 * vibrate(ms)              VIBRATE {v_time}
 * showDialog(layout)       SHOW_DIALOG {dialog_layout_path}, layout = file name without ".xml"
 * runScript([id])          RUN_SCRIPT {key_id}, a key press (5 = start button)
 * stopScript([id])         STOP_SCRIPT {key_id}, a key press (1-3 button, 7 virtual, 8/9 forced)
 * waitDialog()             MessageBox.waitForResult(): the pressed button's name or ""
 * playSound(name)          SoundManager.play (a bare name is scriptDir/resource/name)
 * stopSound(), pauseSound(), resumeSound()   SoundManager.stop/pause/resume
 * query(cmd)               EngineManager.queryEngine(cmd): the answer string or nil
 * </pre>
 * forceLuaExit stops a running script at its next Lua instruction or when waitDialog returns.
 */
public class JNIBridge {

    private static volatile String libDir;
    private static volatile boolean listenKeyEvent;
    /** Stop flag of the script running in each script folder. */
    private static final Map<String, AtomicBoolean> running = new ConcurrentHashMap<String, AtomicBoolean>();
    private static final Map<String, Mmap> mmaps = new ConcurrentHashMap<String, Mmap>();
    private static final Queue<String> captures = new ConcurrentLinkedQueue<String>();

    private static final String[] FUNCTIONS = {"toast", "runApp", "killApp", "keepScreen",
            "moveWindow", "vibrate", "showDialog", "runScript", "stopScript", "waitDialog",
            "playSound", "stopSound", "pauseSound", "resumeSound", "query"};

    public static void loadLibrary(String path) {
    }

    public static void setErrorDir(String dir) {
    }

    public static void initOcr(String dir) {
    }

    public static boolean initJNI(String dir) {
        libDir = dir;
        return true;
    }

    public static void setIsListenKeyEvent(boolean listen) {
        listenKeyEvent = listen;
    }

    public static void destroy() {
        for (AtomicBoolean stop : running.values()) {
            stop.set(true);
        }
    }

    public static void forceLuaExit(String scriptDir) {
        AtomicBoolean stop = running.get(scriptDir);
        if (stop != null) {
            stop.set(true);
        }
    }

    /**
     * Blocks until the script ends: 0 when it ends or is stopped, -1 on a Lua error or a script
     * that is not a ".lua" file.
     */
    public static int runScript(Context context, String scriptDir, String scriptPath, String mmapDir, int rotation) {
        if (!scriptPath.endsWith(".lua")) {
            return -1;
        }
        final AtomicBoolean stop = new AtomicBoolean(false);
        running.put(scriptDir, stop);
        try {
            Globals globals = JsePlatform.standardGlobals();
            globals.load(new DebugLib() {
                @Override
                public void onInstruction(int pc, Varargs v, int top) {
                    checkStop(stop);
                    super.onInstruction(pc, v, top);
                }
            });
            LuaValue pkg = globals.get("package");
            String path = scriptDir + "/?.lua;" + pkg.get("path").tojstring();
            pkg.set("path", libDir != null ? libDir + "/?.lua;" + path : path);
            for (String name : FUNCTIONS) {
                globals.set(name, new ScriptFunction(name, stop));
            }
            globals.loadfile(scriptPath).call();
            return 0;
        } catch (StopSignal e) {
            return 0;
        } catch (LuaError e) {
            ConsoleLogger.error(e);
            return stop.get() ? 0 : -1;
        } finally {
            running.remove(scriptDir, stop);
        }
    }

    /** Maps file at w*h*4 bytes (RGBA pixels of the screen); 0 on success. */
    public static int initScriptMmap(int w, int h, String file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                MappedByteBuffer buffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, (long) w * h * 4);
                mmaps.put(file, new Mmap(w, h, buffer));
            } finally {
                raf.close();
            }
            return 0;
        } catch (IOException e) {
            ConsoleLogger.error(e);
            return -1;
        }
    }

    /** Queues a capture into the mapping of file; hookReadpixels takes it on the next frame. */
    public static void captureImageGL(String file, String func, String params) {
        captures.add(file);
    }

    /** Called on the GL thread after each frame: reads the frame's pixels into queued mappings. */
    public static void hookReadpixels() {
        String file;
        while ((file = captures.poll()) != null) {
            Mmap mmap = mmaps.get(file);
            if (mmap != null) {
                mmap.buffer.position(0);
                GLES20.glReadPixels(0, 0, mmap.width, mmap.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mmap.buffer);
            }
        }
    }

    public static void closeScriptMmap(String file) {
        mmaps.remove(file);
    }

    private static void checkStop(AtomicBoolean stop) {
        if (stop.get()) {
            throw new StopSignal();
        }
    }

    private static void post(MessageType type, Object... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Integer) {
                bundle.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            } else {
                bundle.putString((String) keyValues[i], (String) keyValues[i + 1]);
            }
        }
        MessagePump.getInstance().post(type, bundle);
    }

    /** Ends a stopped script; an Error, so Lua's pcall does not catch it. */
    private static class StopSignal extends Error {
    }

    private static class Mmap {
        final int width;
        final int height;
        final MappedByteBuffer buffer;

        Mmap(int width, int height, MappedByteBuffer buffer) {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
        }
    }

    private static class ScriptFunction extends VarArgFunction {
        private final String function;
        private final AtomicBoolean stop;

        ScriptFunction(String function, AtomicBoolean stop) {
            this.function = function;
            this.stop = stop;
        }

        @Override
        public Varargs invoke(Varargs args) {
            if ("toast".equals(function)) {
                post(MessageType.TOSAT_MESSAGE, "toast_msg", args.checkjstring(1));
            } else if ("runApp".equals(function)) {
                post(MessageType.RUN_APP, "pkg", args.checkjstring(1), "activity", args.optjstring(2, null));
            } else if ("killApp".equals(function)) {
                post(MessageType.KILL_APP, "pid", args.checkint(1));
            } else if ("keepScreen".equals(function)) {
                post(MessageType.KEEP_SCREEN, "on_off", args.checkint(1));
            } else if ("moveWindow".equals(function)) {
                post(MessageType.MOVE_WINDOW, "move_x", args.checkint(1), "move_y", args.checkint(2));
            } else if ("vibrate".equals(function)) {
                post(MessageType.VIBRATE, "v_time", args.checkint(1));
            } else if ("showDialog".equals(function)) {
                post(MessageType.SHOW_DIALOG, "dialog_layout_path", args.checkjstring(1));
            } else if ("runScript".equals(function)) {
                post(MessageType.RUN_SCRIPT, "key_id", args.optint(1, 0));
            } else if ("stopScript".equals(function)) {
                post(MessageType.STOP_SCRIPT, "key_id", args.optint(1, 0));
            } else if ("waitDialog".equals(function)) {
                String result = MessageBox.getInstance().waitForResult();
                checkStop(stop);
                return LuaValue.valueOf(result);
            } else if ("playSound".equals(function)) {
                SoundManager.play(args.checkjstring(1));
            } else if ("stopSound".equals(function)) {
                SoundManager.stop();
            } else if ("pauseSound".equals(function)) {
                SoundManager.pause();
            } else if ("resumeSound".equals(function)) {
                SoundManager.resume();
            } else if ("query".equals(function)) {
                String answer = EngineManager.getInstance().queryEngine(args.checkjstring(1));
                return answer != null ? LuaValue.valueOf(answer) : LuaValue.NIL;
            }
            return LuaValue.NONE;
        }
    }
}
