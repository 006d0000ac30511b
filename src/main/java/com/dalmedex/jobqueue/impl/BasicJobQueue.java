package com.dalmedex.jobqueue.impl;

import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.config.JobQueueConfiguration;

/**
 * This class provides a non-persisting job queue.
 * 
 *
 */
public class BasicJobQueue extends JobQueue {

	/**
	 * Adds no behaviour of its own; everything comes from JobQueue and the configuration.
	 */
	public BasicJobQueue(JobQueueConfiguration configuration) {
		super(configuration);
	}

}
