/*
 * States a job can be in: not started, executing, completed, cancelled or failed.
 */
package com.dalmedex.jobqueue.status;

public enum JobStatus {
	NOT_STARTED,
	EXECUTING,
	COMPLETED,
	CANCELLED,
	FAILED;
}
