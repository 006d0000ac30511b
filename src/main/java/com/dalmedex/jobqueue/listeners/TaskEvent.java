package com.dalmedex.jobqueue.listeners;

import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.Task;

/**
 * Generic event object containing a reference to the originating queue and the task object, on which
 * an event occurs.
 * 
 *
 */
public class TaskEvent extends AbstractQueueEvent {

	// fields
	
	private Task task;
	
	// constructors --------------------------------------------------------------------------------
	
	public TaskEvent(Task task, JobQueue jobQueue) {
		super(jobQueue);
		// Task is stored as given with no null check; getTask is final, so TaskFailedEvent cannot
		// override it.
		this.task = task;
	}

	// properties ----------------------------------------------------------------------------------
	
	public final Task getTask() {
		return task;
	}
	
}
