package com.dalmedex.jobqueue.listeners;

/**
 * Interface to be implemented by parties that wish to be informed of job execution events that occur
 * within all JobQueues to observe.
 * 
 *
 */
public interface JobExecutionListener {

	void onJobStarted(JobEvent event);
	
	void onJobCompleted(JobEvent event);
	
	void onJobCancelled(JobEvent event);
	
	/**
	 * Failures arrive as JobFailedEvent, which also carries the task that failed.
	 */
	void onJobFailed(JobFailedEvent event);
	
}
