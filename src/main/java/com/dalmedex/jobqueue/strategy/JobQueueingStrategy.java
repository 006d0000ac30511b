package com.dalmedex.jobqueue.strategy;

import com.dalmedex.jobqueue.base.Job;

import java.util.List;

/**
 * Interface for objects determining how a job is to be added to a given queue.
 *
 */
public interface JobQueueingStrategy {

	/**
	 * Implementations change queuedJobs in place, so the list must accept additions.
	 */
	void enqueueJob(Job job, List<Job> queuedJobs);
	
}
