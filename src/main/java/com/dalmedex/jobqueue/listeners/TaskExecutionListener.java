package com.dalmedex.jobqueue.listeners;

/**
 * Interface to be implemented by parties that wish to be informed of task execution events that occur
 * within all JobQueues to observe.
 * 
 *
 */
public interface TaskExecutionListener {
	
	void onTaskStarted(TaskEvent event);
	
	void onTaskCompleted(TaskEvent event);
	
	/**
	 * Failures arrive as TaskFailedEvent, carrying the throwable that caused them.
	 */
	void onTaskFailed(TaskFailedEvent event);
	
}
