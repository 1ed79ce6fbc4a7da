/*
 * Callback for messages of the types it registered for, run from a delivery task.
 */
package com.rallano.octopus.sdk.lib.pump;

import android.os.Bundle;

public interface MessageListener {
	
	void onMessage(PumpMessage msg, Bundle data);

}
