package com.dalmedex.jobqueue.base;

import com.dalmedex.jobqueue.listeners.TaskEvent;
import com.dalmedex.jobqueue.listeners.TaskExecutionListener;
import com.dalmedex.jobqueue.listeners.TaskFailedEvent;
import com.dalmedex.jobqueue.status.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tasks define a unit of work for a job.
 */
public abstract class Task {
	private Job job;
	/**
	 * Starts at 0 and is never range-checked. Job averages it as a percentage, so values outside 0
	 * to 100 distort job and queue progress.
	 */
	private int progressPercent;
	private List<TaskExecutionListener> listeners = new ArrayList<TaskExecutionListener>();
	private TaskStatus status = TaskStatus.NOT_STARTED; 
	private String name;
	private String id;
	
	/**
	 * Creates a task with a unique id and a description of the task(s) intention.
	 * @param id unique id for the task (must be unique within the context of a job)
	 * @param name description of the task(s) intention
	 */
	public Task(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
    /**
     * Return the name of the task.
     *
     * @return name of the task
     */
    public final String getName() {
    	return name;
    }
    
    /**
     * Returns the id of the task.
     *
     * @return id of the task
     */
    public final String getId() {
    	return id;
    }
    
	/**
	 * Get a reference to the job this task belongs to.
	 *
	 * @return the {@link Job} instance that owns this task
	 */
    public final Job getJob() {
    	return job;
    }
    
    /**
     * Package-private; Job.addTask sets it.
     */
    final void setJob(Job job) {
    	this.job = job;
    }
    
    /**
     * Queries the progress of a task.
     *
     * @return progress completed by the task
     */
    public final int getProgressPercent() {
    	return progressPercent;
    }
    
    /**
     * The actual logic to execute for a task is placed in this method. Implementors should
     * inform the framework of progress as units of work are completed.
     *
     */
    protected abstract void executeTask();
    
    protected final void setProgressPercent(int progressPercent) {
    	this.progressPercent = progressPercent;
    }
    
    /**
     * Return the status of the task.
     *
     * @return status of the task
     */
    public final TaskStatus getStatus() {
    	return status;
    }
    
    /**
     * Cancels the task by marking it as cancelled.
     */
    public final void cancel() {
    	// Only changes status. If executeTask is running it continues, and execute then fires
    	// neither a completed nor a failed event unless executeTask later throws.
    	status = TaskStatus.CANCELLED;
    }
    
    /**
     * Executes the task and notifies the listeners of the outcome.
     */
    public final void execute(JobQueue queue) {
    	// Catches Throwable, including Errors, and reports it through the status and listeners
    	// instead of rethrowing.
    	Throwable failureReason = null;
    	
    	status = TaskStatus.EXECUTING;
    	fireTaskStartedEvents(queue);
    	
    	try {
    		executeTask();
    	} catch (Throwable e) {
    		status = TaskStatus.FAILED;
    		failureReason = e;
    	}

    	// Only a task still EXECUTING becomes COMPLETED, so a cancel during executeTask is kept.
    	if (getStatus() == TaskStatus.EXECUTING) {
    		status = TaskStatus.COMPLETED;
    	}

		switch (getStatus()) {
			case COMPLETED:
				fireTaskCompletedEvents(queue);
				break;
				
			case FAILED:				
				fireTaskFailedEvents(failureReason, queue);
				break;

			// A CANCELLED task fires no end event.
			default:
				break;
		}
    }
    
    private void fireTaskFailedEvents(Throwable failureReason, JobQueue queue) {
		for (TaskExecutionListener listener : listeners) {
			listener.onTaskFailed(new TaskFailedEvent(this, queue, failureReason));
		}
	}

	private void fireTaskCompletedEvents(JobQueue queue) {
		for (TaskExecutionListener listener : listeners) {
			listener.onTaskCompleted(new TaskEvent(this, queue));
		}
	}

	private void fireTaskStartedEvents(JobQueue queue) {
		for (TaskExecutionListener listener : listeners) {
			listener.onTaskStarted(new TaskEvent(this, queue));
		}
	}

	/**
     * Adds a {@link TaskExecutionListener} to the task.
     *
     * @param listener {@link TaskExecutionListener} instance
     */
    public final void addTaskExecutionListener(TaskExecutionListener listener) {
    	listeners.add(listener);
    }
    
    /**
     * Base fields go before persistFields, so they are the first matches that load finds by tag
     * name. Progress and listeners are not persisted.
     */
    public final void persist(Document doc, Element taskElement) {
    	taskElement.appendChild(createTextElement(doc, "Name", getName()));
    	taskElement.appendChild(createTextElement(doc, "Id", getId()));
    	taskElement.appendChild(createTextElement(doc, "Status", getStatus().name()));

    	persistFields(doc, taskElement);
    }
    
    public final void load(Document doc, Element taskElement) {
    	name = loadTextElement(taskElement, "Name");
    	id = loadTextElement(taskElement, "Id");
    	// valueOf throws IllegalArgumentException for an unknown status name.
    	status = TaskStatus.valueOf(loadTextElement(taskElement, "Status"));
    	
    	loadFields(doc, taskElement);
    }
    
    protected abstract void persistFields(Document doc, Element taskElement);
    protected abstract void loadFields(Document doc, Element taskElement);
    
    protected final Element createTextElement(Document doc, String id, String value) {
    	Element child = doc.createElement(id);
    	child.appendChild(doc.createTextNode(value));
    	
    	return child;
    }
    
    protected final String loadTextElement(Element taskElement, String id) {
    	NodeList elements = taskElement.getElementsByTagName(id);
    	// Throws NullPointerException when the element is missing, because item(0) is then null.
    	return elements.item(0).getTextContent();
    }
}
