/*
 * Stand-in for the maker's flowed-task library (com.dalmedex.concurrency.tasking), which no
 * registry serves: a small working replacement holding only what JobQueueRunner uses.
 */
package com.dalmedex.concurrency.tasking;

/**
 * A channel that reactivates a paused flow once it is signalled.
 */
public interface FlowedChannel {

	/**
	 * Signals the channel; a flow paused on it goes on.
	 */
	void signal();

	/**
	 * Tells whether the channel has been signalled.
	 *
	 * @return true once {@link #signal()} was called
	 */
	boolean isSignalled();
}
