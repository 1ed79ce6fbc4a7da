/*
 * Static helpers used across the util package: URL encoding that falls back to the input, a
 * reusable per-thread StringBuilder, doubling of single quotes, closing a Closeable while
 * swallowing IOException, and a millisecond-time id with a random low part.
 */
package com.rallano.octopus.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 
 * 提供通用底层工具类
 * 
 */
public class CommonUtils {

	private static float cachedValue = -1;
	/**
	 * 每个线程复用的 StringBuilder
	 */
	private static ThreadLocal<StringBuilder> builderHolder;
	private static final Pattern quotePattern = Pattern.compile("'");
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
	/**
	 * url 编码 utf-8，失败时返回原字符串
	 */
	public static String urlEncode(String input) {

		try {
			// Any exception from encoding is caught, and the input is returned unchanged.
			return URLEncoder.encode(input, "utf-8");
		} catch (Exception e) {
			// ignore
		}
		return input;
	}
	
    /**
     * Each thread always gets back its one builder, emptied on every call, so a caller must finish
     * with its contents before calling again on the same thread.
     */
    public static StringBuilder obtainStringBuilder() {
    	if (builderHolder == null) {
    		builderHolder = new ThreadLocal<StringBuilder>();
    	}
    	
    	StringBuilder builder = builderHolder.get(); 
    	if (builder == null) {
    		builder = new StringBuilder();
    		builderHolder.set(builder);
    	}
    	
    	// 清空后复用
    	builder.delete(0, builder.length());
    	return builder;
    }
    
    /**
     * 特殊字符处理, 将单引号替换为两个单引号
     */
    public static String escapeSingleQuotes(String value) {
        // For example, it's becomes it''s; null passes through as null.
        return value == null ? null : quotePattern.matcher(value).replaceAll("''");
    }
    
    /**
     * A null argument is skipped, and an IOException from close is printed rather than thrown.
     */
    public static void closeQuietly(Closeable obj){
    	
    	try {
			if(obj instanceof Closeable){
				if(obj!=null){
					obj.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }
    /**
     * 生成唯一Id
     * timestamp左移10位(精确到毫秒, 空出10位)；后10位随机数(1024)
     */
    public static final long generateUniqueId() {
        // The time is shifted left by 10 bits and a random number from 0 to 1023 fills the low
        // bits, so a time of 1 ms with random 5 gives 1024 | 5 = 1029.
        return (System.currentTimeMillis() << 10) | (new Random().nextInt(1024) & 0x3FF);
    }

}
