/*
 * Static helpers for URL encoding, doubling single quotes, reusable per-thread string builders,
 * closing streams and local sockets without throwing, and building numeric ids from the clock.
 */
package com.rallano.octopus.sdk.util;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Pattern;

public class IoUtils {
	
	private static float lastValue = -1.0f;
	
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
	/**
	 * Encodes as UTF-8 form data; if encoding throws, the input is returned unchanged.
	 */
	public static String urlEncode(String value) {
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch(Exception e) {}		
		return value;
	}
	
	private static ThreadLocal<StringBuilder> builderCache;
	
	/**
	 * Each thread gets its own builder, emptied on every call, so a caller must finish with the
	 * returned builder before calling again on the same thread.
	 */
	public static StringBuilder getSharedBuilder() {
		if(builderCache == null) {
			builderCache = new ThreadLocal<StringBuilder>();
		}
		StringBuilder builder = builderCache.get();
		if(builder == null) {
			builder = new StringBuilder();
			builderCache.set(builder);
		}
		builder.delete(0, builder.length());
		return builder;
	}
	
	private static final Pattern quotePattern = Pattern.compile("'");
	
	/**
	 * Doubles each single quote, so it's becomes it''s; null stays null.
	 */
	public static String escapeQuotes(String input) {
		if(input == null) {
			return null;
		}
		return  quotePattern.matcher(input).replaceAll("''");
	}
	
	/**
	 * Only IOException is swallowed, and objects of any other type are ignored.
	 */
	public static void closeQuietly(Object closeable) {
        try {
        	if(closeable != null) {
	        	if(closeable instanceof Closeable) {
	                ((Closeable) closeable).close();
	        	} else if(closeable instanceof LocalSocket) {
	        		((LocalSocket) closeable).close();
	        	} else if(closeable instanceof LocalServerSocket) {
	        		((LocalServerSocket) closeable).close();
	        	}
        	}
        } catch (IOException e) {
            // 忽略
        }
    }
	
	/**
	 * The millisecond clock fills the upper bits and a random 0..1023 fills the low 10 bits, e.g.
	 * time 5 and random 7 give 5*1024+7 = 5127.
	 */
	public static final long generateId() {
		return (System.currentTimeMillis() << 10) | ((new Random().nextInt(1024)) & 0x00000000000003FFL);
	}	
}
