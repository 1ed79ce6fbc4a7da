/*
 * Delivers one pumped message to one listener on an executor thread, logging any exception so that
 * the message's share is still released afterward.
 */
package com.rallano.octopus.sdk.lib.pump;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

class DeliverTask implements Runnable {
	final MessagePump pump;
	final MessageListener listener;
	final PumpMessage message;
    DeliverTask(MessagePump pump, MessageListener listener, PumpMessage message) {
    	this.pump = pump;
    	this.listener = listener;
    	this.message = message;
    }
    
	@Override
	public void run() {
		try {
			listener.onMessage(message, message.data);
		} catch (Exception e) {
			ConsoleLogger.error(e);
		}
		// The last delivery to finish recycles the message, so listeners must not keep it after
		// onMessage returns.
		if (message.pendingCount.decrementAndGet() == 0) {
			message.recycle();
		}
	}
}
