package com.dalmedex.jobqueue.exceptions;

/**
 * This exception wraps an exception thrown by a job.
 * 
 *
 */
public class TaskExecutionException extends RuntimeException {

	/**
	 * The job's throwable becomes the cause, so callers reach it through getCause().
	 */
	public TaskExecutionException(Throwable failureReason) {
		super(failureReason);
	}

}
