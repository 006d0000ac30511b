package com.dalmedex.jobqueue.base;

import com.dalmedex.jobqueue.config.JobQueueConfiguration;
import com.dalmedex.jobqueue.impl.JobQueueRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * JobQueue is the base class of all job queues in the framework.
 *
 */
public abstract class JobQueue {
	private JobQueueRunner queueRunner;
	
	/**
	 * Creates a new job queue with the specified configuration.
	 *
	 * @param configuration {@link JobQueueConfiguration} instance
	 */
	public JobQueue(JobQueueConfiguration configuration) {
		// The runner receives the configuration's name and strategy unchanged, including a null
		// name.
		queueRunner = new JobQueueRunner(configuration.getQueueName(), configuration.getQueueingStrategy(), this);
	}
	
	/**
	 * Starts the job queue.
	 *
	 */
	public final void start() {
		queueRunner.start();
	}
	
	/**
	 * Schedules a Job for execution.
	 *
	 * @param job Job to execute
	 */
	public final void schedule(Job job) {
		queueRunner.enqueueJob(job);
	}
	
	/**
	 * Blocks until all running and queued jobs are complete.
	 *
	 */
	public final void waitForQueueCompletion() {
		queueRunner.waitForCompletion();
	}
	
	/**
	 * Shuts down the job queue.
	 *
	 */
	public final void shutdown() {
		queueRunner.shutdown();
	}
	
	/**
	 * Creates a snapshot of the current state of the job queue.
	 *
	 * @return JobQueueSnapshot instance
	 */
	public final JobQueueSnapshot createSnapshot() {
		return queueRunner.createSnapshot();
	}
	
	/**
	 * Returns the average progress percentage of all running, queued and completed jobs.
	 *
	 * @return job progress percentage
	 */
	public final int getProgressPercent() {
		// Every job counts equally whatever its task count. Jobs at 100, 100 and 50 give 250 / 3 =
		// 83, and an empty queue reports 100.
		int totalPercent = 0;
		List<Job> jobs = new ArrayList<Job>();
		JobQueueSnapshot snapshot = queueRunner.createSnapshot();

		// Add all jobs from a queue snapshot
		jobs.addAll(snapshot.getRunningJobs());
		jobs.addAll(snapshot.getQueuedJobs());
		jobs.addAll(snapshot.getCompletedJobs());
		
		for (Job job: jobs) {
			totalPercent += job.getProgressPercent();
		}
		
		if (jobs.size() == 0) {
			// Empty queue = 100% complete
			return 100;
		} else {
			return (totalPercent / jobs.size());
		}
	}
	
	// Allow internal classes within the framework to access the queue runner
	protected JobQueueRunner getJobQueueRunner() {
		return queueRunner;
	}
}
