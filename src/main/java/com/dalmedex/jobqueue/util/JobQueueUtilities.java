package com.dalmedex.jobqueue.util;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.JobQueueSnapshot;

/**
 * Skinny little class bringing some flair to the JobQueue ecosystem.
 * 
 *
 */
public class JobQueueUtilities {

	public static void waitForQueueCompletion(JobQueue queue) {
		queue.waitForQueueCompletion();
	}
	
	/**
	 * Blocks until the job is neither queued nor running in the queue.
	 */
	public static void waitFor(JobQueue queue, Job job) {
		// Polls a fresh snapshot about every 10 ms until the job is in neither list; contains
		// relies on Job equality.
		JobQueueSnapshot snapshot = queue.createSnapshot();
		while (snapshot.getQueuedJobs().contains(job) || snapshot.getRunningJobs().contains(job)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns early, so the job may still be queued or
				// running.
				Thread.currentThread().interrupt();
				return;
			}
			snapshot = queue.createSnapshot();
		}
	}
	
}
