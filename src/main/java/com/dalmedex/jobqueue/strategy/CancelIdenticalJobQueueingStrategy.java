/*
 * Queueing rule that cancels queued jobs identical to the new one, leaving them in the list, then
 * appends it.
 */
package com.dalmedex.jobqueue.strategy;

import com.dalmedex.jobqueue.base.Job;

import java.util.List;

public class CancelIdenticalJobQueueingStrategy implements JobQueueingStrategy {

	@Override
	public void enqueueJob(Job job, List<Job> queuedJobs) {
	
		for(Job queuedJob : queuedJobs) {
			if(queuedJob.isIdenticalTo(job))
				queuedJob.cancel();
		}
		
		// Added after the scan, so the loop never compares the new job with itself.
		queuedJobs.add(job);
	}
	
}
