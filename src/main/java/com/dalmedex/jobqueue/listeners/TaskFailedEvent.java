package com.dalmedex.jobqueue.listeners;

import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.Task;

/**
 * TaskEvent containing a reference to the underlying cause, or "throwable", which raised the event
 * in the first place.
 * 
 *
 */
public class TaskFailedEvent extends TaskEvent {

	// fields
	
	private Throwable throwable;
	
	// constructors --------------------------------------------------------------------------------
	
	public TaskFailedEvent(Task task, JobQueue jobQueue, Throwable throwable) {
		super(task, jobQueue);
		// The throwable is stored as given with no null check, so listeners cannot assume a cause
		// is present.
		this.throwable = throwable;
	}

	// properties -----------------------------------------------------------------------------------
	
	public Throwable getThrowable() {
		// Not final, unlike getTask.
		return throwable;
	}
	
}
