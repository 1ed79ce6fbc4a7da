/*
 * Forwards the given directory path unchanged to JNIBridge.setErrorDir.
 */
package com.rallano.octopus.sdk.crash;

import com.rallano.octopus.sdk.bridge.JNIBridge;

public class JniErrorDirSetter {

    public static void setErrorDir(String dir) {
        JNIBridge.setErrorDir(dir);
    }
}
