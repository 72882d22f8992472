/*
 * Holds a syncing flag shared across threads; volatile makes each set visible to later reads.
 */
package com.vallenix.insight.zmq.queue;

import org.springframework.stereotype.Component;

@Component
public class SyncCommandTask {

	private volatile boolean syncing = false;
	
	public void setSyncing(Boolean syncing) {
		this.syncing = syncing;
	}
	
	public boolean getSyncing() {
		return syncing;
	}
}
