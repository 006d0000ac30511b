package com.dalmedex.jobqueue.listeners;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;

/**
 * Generic event object containing a reference to the originating queue and a reference to the job,
 * which the event is about.
 *
 */
public class JobEvent extends AbstractQueueEvent {

	// fields
	
	private Job job;
	
	// constructors --------------------------------------------------------------------------------
	
	public JobEvent(Job job, JobQueue jobQueue) {
		super(jobQueue);
		// Job is stored as given with no null check; getJob is final, so subclasses such as
		// JobFailedEvent cannot override it.
		this.job = job;
	}

	// properties ----------------------------------------------------------------------------------

	public final Job getJob() {
		return job;
	}
	
}
