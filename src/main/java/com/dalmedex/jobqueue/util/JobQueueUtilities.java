package com.dalmedex.jobqueue.util;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;

/**
 * Skinny little class bringing some flair to the JobQueue ecosystem.
 * 
 *
 */
public class JobQueueUtilities {

	public static void waitForQueueCompletion(JobQueue queue) {
		queue.waitForQueueCompletion();
	}
	
	public static void waitFor(JobQueue queue, Job job) {
		// currently does nothing
	}
	
}
