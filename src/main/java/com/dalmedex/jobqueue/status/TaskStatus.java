/*
 * Task states matching the job states, but FAILED precedes CANCELLED, so ordinals differ.
 */
package com.dalmedex.jobqueue.status;

public enum TaskStatus {
	NOT_STARTED,
	EXECUTING,
	COMPLETED,
	FAILED,
	CANCELLED;
}
