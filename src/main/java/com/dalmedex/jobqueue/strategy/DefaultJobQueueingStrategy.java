/*
 * Queueing rule that appends each job to the list's end with no duplicate checks.
 */
package com.dalmedex.jobqueue.strategy;

import com.dalmedex.jobqueue.base.Job;

import java.util.List;

public class DefaultJobQueueingStrategy implements JobQueueingStrategy {

	@Override
	public void enqueueJob(Job job, List<Job> queuedJobs) {
		queuedJobs.add(job);
	}

}
