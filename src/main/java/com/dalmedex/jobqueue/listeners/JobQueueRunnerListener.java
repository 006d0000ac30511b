package com.dalmedex.jobqueue.listeners;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.impl.JobQueueRunner;

/**
 * Interface that may be implemented by classes wishing to be informed of execution events within all
 * enabled JobQueueRunner objects.
 * 
 *
 */
public interface JobQueueRunnerListener {

	void onQueueInitialized(JobQueueRunner queueRunner);
	
	void onQueueShutdown(JobQueueRunner queueRunner);
	
	/**
	 * Unlike the execution listeners, these callbacks take the job and runner directly rather than
	 * an event object.
	 */
	void onJobQueued(Job job, JobQueueRunner queueRunner);
	
	void onJobDequeued(Job job, JobQueueRunner queueRunner);
	
	void onJobExecutionStarted(Job job, JobQueueRunner queueRunner);
	
	void onJobExecutionCompleted(Job job, JobQueueRunner queueRunner);
	
}
