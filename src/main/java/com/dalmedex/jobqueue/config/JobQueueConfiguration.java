package com.dalmedex.jobqueue.config;

import com.dalmedex.jobqueue.strategy.DefaultJobQueueingStrategy;
import com.dalmedex.jobqueue.strategy.JobQueueingStrategy;

/**
 * This class describes the configuration of a job queue.
 */
public class JobQueueConfiguration {
	private String queueName;
	/**
	 * Without a setter call this uses DefaultJobQueueingStrategy. The queue name stays null until
	 * set.
	 */
	private JobQueueingStrategy queueingStrategy = new DefaultJobQueueingStrategy();
	
	/**
	 * Returns the queue name.
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * Sets the queue name.
	 */
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * Sets the {@link JobQueueingStrategy}.
	 */
	public void setQueueingStrategy(JobQueueingStrategy queueingStrategy) {
		// null is accepted here and passed on to the queue runner.
		this.queueingStrategy = queueingStrategy;
	}

	/**
	 * Returns the {@link JobQueueingStrategy}.
	 */
	public JobQueueingStrategy getQueueingStrategy() {
		return queueingStrategy;
	}
}
