/*
 * Plays one sound file at a time through a single static MediaPlayer, which play, stop, pause and
 * resume all share. A bare file name is resolved inside the current script's resource folder.
 * Starting a new sound first stops and releases the player already held.
 */
package com.rallano.octopus.sdk.engine;

import android.media.MediaPlayer;

import com.rallano.octopus.api.pub.pojo.ScriptEntry;
import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.util.FileUtils;

import java.io.File;

/**
 * 声音播放管理器
 */
public class SoundManager {

    private static MediaPlayer mediaPlayer;

    public static void play(String fileName) {
        ConsoleLogger.debug("sound manager play >>%s", fileName);
        ConsoleLogger.debug("fileName.indexOf(\"/\") >>%d", fileName.indexOf("/"));
        ConsoleLogger.debug("fileName.indexOf(\"\\\") >>%d", fileName.indexOf("\\"));
        // A name holding "/" or "\" is used as given. A bare name such as "bgm.mp3" becomes
        // scriptDir/resource/bgm.mp3.
        if (fileName.indexOf("/") > -1 || fileName.indexOf("\\") > -1) {
            //不需要处理
        } else {
            ScriptEntry entry = EngineManager.getInstance().getCurrentEntry();
            if (entry == null) {
                // With no current script, a bare name has no folder to resolve against, so nothing
                // plays.
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(entry.scriptDir).append(File.separator).append("resource").append(File.separator).append(fileName);
            fileName = sb.toString();
        }
        ConsoleLogger.debug("sound manager play soundFilePath >>%s", fileName);
        if (!FileUtils.exists(fileName)) {
            ConsoleLogger.debug("sound manager <%s> not found!", fileName);
            return;
        }
        // Releases the old player before the static reference is replaced. Otherwise it would keep
        // playing with no reference left to stop it.
        if (mediaPlayer != null) {
            stop();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fileName);
            // prepare() blocks until the file is ready. Any failure in these three calls is only
            // logged, and the new player stays assigned.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            ConsoleLogger.warn(e);
        }
    }

    public static void stop() {
        ConsoleLogger.debug("sound manager stop ");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field makes pause and resume no-ops until play runs again.
            mediaPlayer = null;
        }
    }

    public static void pause() {
        ConsoleLogger.debug("sound manager pause ");
        // Pauses only a player that is actually playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public static void resume() {
        ConsoleLogger.debug("sound manager restore ");
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

}
