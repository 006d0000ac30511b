package com.dalmedex.jobqueue.listeners;

import com.dalmedex.jobqueue.base.JobQueue;

/**
 * Generic event object containing a reference to the originating queue.
 * 
 *
 */
public abstract class AbstractQueueEvent {

	// fields
	
	private JobQueue jobQueue;
	
	// constructors --------------------------------------------------------------------------------
	
	public AbstractQueueEvent(JobQueue jobQueue) {
		// Stored as given with no null check; the final getter stops subclasses from substituting
		// another queue.
		this.jobQueue = jobQueue;
	}

	// properties ----------------------------------------------------------------------------------
	
	public final JobQueue getJobQueue() {
		return jobQueue;
	}
	
}
