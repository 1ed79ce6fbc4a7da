/*
 * Carries a message's type, Bundle, priority and payload, and reuses instances through a static
 * pool. obtain takes a pooled instance when one is available and refills its fields. recycle
 * resets the message and returns it to the pool.
 */
package com.rallano.octopus.sdk.lib.pump;

import android.os.Bundle;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PumpMessage {
	public enum MessageType {
		NONE,
		DESTROY_MESSAGE_PUMP,
		SCRIPT_ENV_INIT_SUCCESS,
		SCRIPT_ENV_INIT_SERVICE_ERROR,
		SCRIPT_ENV_INIT_REJECT_ROOT,
		SCRIPT_ENV_INIT_NO_ROOT,
		RUN_SCRIPT,
		STOP_SCRIPT,
		TOSAT_MESSAGE,
		RUN_APP,
		KILL_APP,
		KEEP_SCREEN,
		MOVE_WINDOW,
		VIBRATE,
		SHOW_DIALOG,
		SCRIPT_STARTED,
		SCRIPT_STOPPED,
		SCRIPT_WEB_PARA_JS_GET,
	}
	
	public MessageType type;
	public Bundle data;
	public int priority;
	/**
	 * Set by the pump to the listener count and decremented once per delivery; reset does not
	 * clear it.
	 */
	public final AtomicInteger pendingCount = new AtomicInteger();
	public Object payload;
	
	public PumpMessage(MessageType type, Bundle data, int priority, Object payload) {
		this.type = type;
		this.data = data;
		this.priority = priority;
		this.payload = payload;
	}
	
	public void reset() {
		type = MessageType.NONE;
		data = null;
		// Priority returns to 1, the value post uses.
		priority = 1;
		payload = null;
	}
	
    public void recycle() {
        // Once the pool holds 15, further instances are neither reset nor kept, and the garbage
        // collector reclaims them.
        if (pool.size() < 15) {
        	reset();
            pool.add(this);
        }
    }
	
	private static ConcurrentLinkedQueue<PumpMessage> pool = new ConcurrentLinkedQueue<PumpMessage>();
	
    /**
     * Return a new Message instance from the global pool. Allows us to
     * avoid allocating new objects in many cases.
     */
	public static PumpMessage obtain(MessageType type, Bundle data, int priority, Object payload) {
	    PumpMessage m = pool.poll();
	    if (m != null) {
	    	m.type = type;
	    	m.data = data;
	    	m.priority = priority;
	    	m.payload = payload;
	    } else {
	    	m = new PumpMessage(type, data, priority, payload);
	    }
	    return m;
	}
}
