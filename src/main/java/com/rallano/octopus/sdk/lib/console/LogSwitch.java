/*
 * Holds two logging bit masks in a lazily created, synchronized singleton, and a level counts as
 * enabled when its bit is set; e.g. 16 & 0b110000 is nonzero. shouldLog accepts levels 4 to 32
 * outright through 0x3c and otherwise falls back to the default mask.
 */
package com.rallano.octopus.sdk.lib.console;

class LogSwitch {
	private static LogSwitch instance;
	private int levelMask = 0;
	private int defaultMask = 0b110000;
	
	private static synchronized LogSwitch getInstance() {
		if (instance == null) {
			instance = new LogSwitch();
		}
		return instance;
	}
	
	static boolean isEnabled(int level) {
		return (getInstance().levelMask & level) > 0;
	}
	
	static boolean isDefaultEnabled(int level) {
		return (getInstance().defaultMask & level) > 0;
	}
	
	static boolean shouldLog(int level) {
		return (level & 0x3c) > 0 ? true : isDefaultEnabled(level);
	}
	
	static boolean isAllEnabled() {
		return getInstance().levelMask == 255;
	}
}
