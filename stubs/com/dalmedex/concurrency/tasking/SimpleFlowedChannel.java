/*
 * Stand-in for the maker's flowed-task library (com.dalmedex.concurrency.tasking), which no
 * registry serves: a small working replacement holding only what JobQueueRunner uses.
 */
package com.dalmedex.concurrency.tasking;

/**
 * The plain {@link FlowedChannel}: once signalled it stays signalled, so a signal that comes
 * before the flow pauses is not lost.
 */
public class SimpleFlowedChannel implements FlowedChannel {
	private boolean signalled = false;

	@Override
	public void signal() {
		synchronized (BasicFlowedTask.CHANNEL_LOCK) {
			signalled = true;
			BasicFlowedTask.CHANNEL_LOCK.notifyAll();
		}
	}

	@Override
	public boolean isSignalled() {
		synchronized (BasicFlowedTask.CHANNEL_LOCK) {
			return signalled;
		}
	}
}
