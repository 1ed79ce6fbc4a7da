/*
 * A single worker that maps numeric request types to the handlers that serve them. getInstance
 * creates one shared instance lazily, using double-checked locking on a volatile field.
 * getMaxThreads returns 1, so the worker runs queued requests one at a time.
 */
package com.rallano.octopus.sdk.operation2;

import android.content.Context;

import com.rallano.octopus.sdk.lib.worker.ReceiverIntentWorker;
import com.rallano.octopus.sdk.operation.ApkUpdateOperation;
import com.rallano.octopus.sdk.operation.FeedbackOperation;
import com.rallano.octopus.sdk.operation.ScriptListOperation;
import com.rallano.octopus.sdk.operation.SdkUpdateOperation;
import com.rallano.octopus.sdk.operation.UploadStatOperation;

public final class OperationFactory extends ReceiverIntentWorker {
	private static volatile OperationFactory instance;
    
    public static OperationFactory getInstance(Context context) {
    	if (instance == null) {
			synchronized (OperationFactory.class) {
				if (instance == null) {
					// The first caller's Context is kept for the life of the instance, and
					// contexts passed in later calls are ignored.
					instance = new OperationFactory(context);
				}
			}
		}
    	return instance;
    }
    
    public OperationFactory(Context context) {
        super(context);
    }
    
    @Override
	protected int getMaxThreads() {
		return 1;
	}
    
	@Override
	public RequestHandler getHandler(int type) {
		RequestHandler handler = null;
		switch (type) {
		case 10001:
            handler = new ScriptListOperation();
            break;
        case 10002:
            handler = new UploadStatOperation();
            break;
        case 10003:
        	handler = new FeedbackOperation();
        	break;
        case 10004:
        	handler = new SdkUpdateOperation();
        	break;
        case 10005:
        	handler = new ApkUpdateOperation();
        	break;
        default:
        	break;
		}
		return handler;
	}
}
