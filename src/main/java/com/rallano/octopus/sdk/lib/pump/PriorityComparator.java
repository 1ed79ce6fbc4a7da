/*
 * Orders messages by descending priority so the queue hands out the highest first; e.g. priority 5
 * sorts before 1, and equal priorities compare as 0.
 */
package com.rallano.octopus.sdk.lib.pump;

import java.util.Comparator;

class PriorityComparator implements Comparator {
	final MessagePump pump;
    PriorityComparator(MessagePump pump) {
    	this.pump = pump;
    }
	@Override
	public int compare(Object lhs, Object rhs) {
		return comparePriority((PumpMessage)lhs, (PumpMessage)rhs);
	}
    public int comparePriority(PumpMessage lhs, PumpMessage rhs) {
        return lhs.priority > rhs.priority ? -1 : (lhs.priority < rhs.priority ? 1 : 0);
    }

}
