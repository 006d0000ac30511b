package com.dalmedex.jobqueue.listeners;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.Task;

/**
 * JobEvent containing a reference to the failed task, which caused the event in the first place.
 * 
 *
 */
public class JobFailedEvent extends JobEvent {

	// fields
	
	private Task failedTask;
	
	// constructors --------------------------------------------------------------------------------
	
	public JobFailedEvent(Job job, JobQueue jobQueue, Task failedTask) {
		super(job, jobQueue);
		// The failed task is stored as given with no null check.
		this.failedTask = failedTask;
	}

	// properties -----------------------------------------------------------------------------------
	
	public Task getFailedTask() {
		// This getter is not final, unlike the inherited ones, so subclasses may override it.
		return failedTask;
	}
	
}
