/*
 * Runs a single low-priority background thread that takes messages from a shared priority queue
 * and fans each one out to the listeners registered for its type. post wraps a Bundle in a pooled
 * message. The loop reads that type's list of weak listener references, sets the message's pending
 * count to the list size and submits one DeliverTask per live listener. register and the loop lock
 * the same instance while touching the lists, and a DESTROY_MESSAGE_PUMP message ends the thread.
 */
package com.rallano.octopus.sdk.lib.pump;

import android.os.Bundle;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;
import com.rallano.octopus.sdk.lib.pump.PumpMessage.MessageType;
import com.rallano.octopus.sdk.lib.task.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * One MessagePump thread.<br>
 * One queue.<br>
 * Priority queue.<br>
 * Many listeners.<br>
 * 
 */
public class MessagePump extends Thread {
	private static volatile MessagePump instance;
	private static PriorityBlockingQueue<PumpMessage> queue;
	private static List<List<WeakReference<MessageListener>>> listenersByType;
	
	private MessagePump() {
		this.setName(this.getClass().getSimpleName());
		queue = new PriorityBlockingQueue<PumpMessage>(10, new PriorityComparator(this));
		// The list starts with one null slot per MessageType so that set(ordinal) works, and a
		// type's list is created on its first register.
		listenersByType = new ArrayList<List<WeakReference<MessageListener>>>(Collections.nCopies(MessageType.values().length, null));
		start();
	}
	
    public static MessagePump getInstance() {
    	if (instance == null) {
    		synchronized (MessagePump.class) {
        		if (instance == null) {
        			instance = new MessagePump();
        		}
    		}
    	}
    	return instance;
    }
    
	@Override
	public void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		pumpLoop();
		ConsoleLogger.debug("destroyed MessagePump");
	}
    
    public synchronized void register(MessageType type, MessageListener listener) {
    	List<WeakReference<MessageListener>> listeners = listenersByType.get(type.ordinal());
    	if (listeners == null) {
    		listeners = new ArrayList<WeakReference<MessageListener>>(1);
    		listenersByType.set(type.ordinal(), listeners);
    	}
    	// Listeners are compared by identity, so registering the same listener twice keeps one
    	// reference.
    	if (indexOf(listener, listeners) == -1) {
	    	listeners.add(new WeakReference<MessageListener>(listener));
    	}
    }
    
	private int indexOf(MessageListener listener, List<WeakReference<MessageListener>> listeners) {
		try {
			for (int i=0; i<listeners.size(); i++) {
				WeakReference<MessageListener> reference = listeners.get(i);
				if (reference.get() == listener) {
					return i;
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}
    
    /**
     * Every posted message gets priority 1, and a PriorityBlockingQueue gives no order among equal
     * elements.
     */
    public void post(MessageType type, Bundle data) {
    	queue.put(PumpMessage.obtain(type, data, 1, null));
    }
    
    private void pumpLoop() {
		while (true) {
			try {
				PumpMessage message = queue.take();
				// exit pump thread
				if (message.type == MessageType.DESTROY_MESSAGE_PUMP) {
					return;
				} else synchronized (this) { // register changes the lists under the same lock
					List<WeakReference<MessageListener>> listeners = listenersByType.get(message.type.ordinal());
					if (listeners == null || listeners.size() <= 0) {
						message.recycle();
						continue;
					}
					// The count is set before any task is submitted, so a fast delivery cannot
					// bring it to zero while others are still pending.
					message.pendingCount.set(listeners.size());
					for (int i=0; i<listeners.size(); i++) {
						WeakReference<MessageListener> reference = listeners.get(i);
						MessageListener listener = reference.get();
						// A collected listener is dropped and its share subtracted, so if every
						// reference was cleared, the message is recycled here.
						if (listener == null) {
							listeners.remove(i);
							i--;
							if(message.pendingCount.decrementAndGet() == 0) {
								message.recycle();
							}
						} else {
							TaskExecutor.execute(new DeliverTask(this, listener, message));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
}
