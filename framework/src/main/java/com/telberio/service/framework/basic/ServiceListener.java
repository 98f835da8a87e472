/*
 * Callback pair for the start and end of a service call.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;

public interface ServiceListener {
	void onBeginCall(Service<Cmd> service);	
	void onEndCall(Service<Cmd> service);
}
