package com.dalmedex.jobqueue.base;

import com.dalmedex.jobqueue.listeners.JobEvent;
import com.dalmedex.jobqueue.listeners.JobExecutionListener;
import com.dalmedex.jobqueue.listeners.JobFailedEvent;
import com.dalmedex.jobqueue.status.JobStatus;
import com.dalmedex.jobqueue.status.TaskStatus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A job encapsulates a unit of work and the logic required to perform that work.
 * Jobs should not rely on the state of the queue executing the job to perform their work.
 */
public final class Job {
	private List<Task> tasks = new ArrayList<Task>();
	private List<JobExecutionListener> listeners = new ArrayList<JobExecutionListener>();
	private JobStatus status = JobStatus.NOT_STARTED;
	private String name;
	private String id;

	/**
	 * Creates a new job. The id should be a unique id that identifies this job.
	 * @param id job id
	 * @param name job name
	 */
    public Job(String id, String name) {
    	this.id = id;
    	this.name = name;
	}

    /**
     * Returns the job name.
     *
     * @return job name
     */
    public final String getName() {
    	return name;
    }

    /**
     * Returns the id of the job.
     *
     * @return id of the job
     */
    public final String getId() {
    	return id;
    }
    
    /**
     * Adds a task to this job.
     *
     * @param task {@link Task} instance
     */
    public final void addTask(Task task) {
    	task.setJob(this);
    	tasks.add(task);
    }
    
    /**
     * Returns an unmodifable list of tasks for this job.
     *
     * @return unmodifiable list of tasks for this job
     */
    public final List<Task> getTasks() {
    	return Collections.unmodifiableList(tasks);
    }
    
    /**
     * Returns the status of the job.
     *
     * @return status of the job
     */
	public final JobStatus getStatus() {
		return status;
	}
	
	/**
	 * Cancel the job.
	 *
	 */
    public final void cancel() {
    	// Task.cancel only marks status; it does not interrupt a task that is running.
    	status = JobStatus.CANCELLED;

    	// Notify task instances that the job was cancelled.
    	for (Task task : tasks) {
    		task.cancel();
    	}
    }
    
    /**
     * Runs tasks in insertion order and stops at the first failed task, so later tasks are never
     * run. The job starts as EXECUTING, and exactly one end event (cancelled, completed or failed)
     * fires after the loop.
     */
    public final void execute(JobQueue queue) {
    	Task failedTask = null;
    	
    	status = JobStatus.EXECUTING;
    	fireJobStartedEvents(queue);
    	// Cancellation is checked only between tasks. A task already inside executeTask keeps
    	// running, and its status stays CANCELLED rather than FAILED.
    	for (Task task : tasks) {
    		// Did the job get cancelled?
    		if (getStatus() == JobStatus.CANCELLED) {
    			break;
    		}
    		
    		// All tasks have successfully been executed up to this point. Execute this task.
    		task.execute(queue);
    		
    		// Task.execute catches every Throwable, so a failure is visible only through the
    		// task's status.
    		if (task.getStatus() == TaskStatus.FAILED) {
    			status = JobStatus.FAILED;
    			failedTask = task;
    			break;
    		}
    	}
    	
    	// Only a job still EXECUTING becomes COMPLETED, so a CANCELLED or FAILED result set above
    	// is kept.
    	if (getStatus() == JobStatus.EXECUTING) {
    		status = JobStatus.COMPLETED;
    	}
    	
    	// Do we need to call job-related event handlers?
    	switch(getStatus()) {
    		case CANCELLED:
    			fireJobCancelledEvents(queue);
    			break;

    		case COMPLETED:
    			fireJobCompletedEvents(queue);
    			break;

    		case FAILED:
    			fireJobFailedEvents(failedTask, queue);
    			break;

    		default:
    			break;
    	}    	
    }
    
    private void fireJobFailedEvents(Task failedTask, JobQueue queue) {
		for (JobExecutionListener listener : listeners) {
			listener.onJobFailed(new JobFailedEvent(this, queue, failedTask));
		}
	}

	private void fireJobCompletedEvents(JobQueue queue) {
		for (JobExecutionListener listener : listeners) {
			listener.onJobCompleted(new JobEvent(this, queue));
		}
	}

	private void fireJobCancelledEvents(JobQueue queue) {
		for (JobExecutionListener listener : listeners) {
			listener.onJobCancelled(new JobEvent(this, queue));
		}
	}

	private void fireJobStartedEvents(JobQueue queue) {
		for (JobExecutionListener listener : listeners) {
			listener.onJobStarted(new JobEvent(this, queue));
		}
	}

	/**
	 * Integer average of task percentages, truncated. For example, tasks at 100, 100 and 50 give
	 * 250 / 3 = 83. A job with no tasks, or a cancelled one, reports 100.
	 */
	public final int getProgressPercent() {
		int percent = 0;
    	
		// Iterate through all tasks, add up their % complete
		for (Task task: tasks) {
			percent += task.getProgressPercent();
		}
		
		// Calculate a percentage value
		if ((tasks.size() == 0) || (getStatus() == JobStatus.CANCELLED)) {
			percent = 100;
		} else {
			percent /= tasks.size();
		}
		
		return percent;
    }
    
    public final void addJobExecutionListener(JobExecutionListener listener) {
    	listeners.add(listener);
    }
    
    /**
     * Writes Name, Id and Status before Tasks. load takes the first descendant with each tag, so
     * this order keeps task fields from being read as job fields.
     */
    public final void persist(Document doc, Element jobElement) {
    	jobElement.appendChild(createTextElement(doc, "Name", getName()));
    	jobElement.appendChild(createTextElement(doc, "Id", getId()));
    	jobElement.appendChild(createTextElement(doc, "Status", getStatus().name()));
    	
    	Element tasksElement = doc.createElement("Tasks");
    	for (Task task: getTasks()) {
    		Element taskElement = doc.createElement("Task");
    		// The fully qualified class name is what load uses to recreate the task.
    		taskElement.setAttribute("Class", task.getClass().getName());
    		task.persist(doc, taskElement);
    		tasksElement.appendChild(taskElement);
    	}
    	jobElement.appendChild(tasksElement);
    }
    
    public final void load(Document doc, Element jobElement) {
    	name = loadTextElement(jobElement, "Name");
    	id = loadTextElement(jobElement, "Id");
    	// valueOf throws IllegalArgumentException for a name that is not a JobStatus constant.
    	status = JobStatus.valueOf(loadTextElement(jobElement, "Status"));
    	
    	// Read in all task elements so the persisted tasks can be restored
    	NodeList taskNodes = jobElement.getElementsByTagName("Task");
    	
    	for (int i = 0; i < taskNodes.getLength(); i++) {
    		Element taskElement = (Element)taskNodes.item(i);

    		try {
    			// Instantiate task class; only Task subclasses are accepted
    			Class<?> taskClass = Class.forName(taskElement.getAttribute("Class")).asSubclass(Task.class);
    			
    			// Use the (id, name) constructor
    			Constructor<?> constructor = taskClass.getConstructor(new Class[] { String.class, String.class });
    			// The placeholder id and name are replaced by task.load. Each task class needs a
    			// public (String, String) constructor.
    			Task task = (Task)constructor.newInstance("", "");
 				task.load(doc, taskElement);
 				// addTask also makes this job the task's owner.
 				addTask(task);
    		} catch (ClassNotFoundException e) {
				// TODO Log exceptions!
    			e.printStackTrace();
			} catch (InstantiationException e) {
    			e.printStackTrace();
			} catch (IllegalAccessException e) {
    			e.printStackTrace();
			} catch (IllegalArgumentException e) {
    			e.printStackTrace();
			} catch (InvocationTargetException e) {
    			e.printStackTrace();
			} catch (SecurityException e) {
    			e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
    	}

    	// a job without a task that could not be restored would run as if it were whole
    	if (tasks.size() < taskNodes.getLength()) {
    		throw new IllegalStateException("Could not load every task of job " + id);
    	}
    }
    
    /**
     * Here id is the element tag name.
     */
    private final Element createTextElement(Document doc, String id, String value) {
    	Element child = doc.createElement(id);
    	child.appendChild(doc.createTextNode(value));
    	
    	return child;
    }
    
    private final String loadTextElement(Element jobElement, String id) {
    	NodeList elements = jobElement.getElementsByTagName(id);
    	// item(0) is null when no such element exists, which makes this throw
    	// NullPointerException.
    	return elements.item(0).getTextContent();
    }
    
    /**
     * Compares the id, the task count and task ids, ignoring order, names and statuses. With
     * duplicate ids, tasks [a, b] and [a, a] still count as identical.
     */
    public final boolean isIdenticalTo(Job job) {
    	boolean result = true;
    	
    	result &= getId().equals(job.getId());
    	result &= (job.getTasks().size() == getTasks().size());

    	if (result) {
        	// Check all task id's
        	List<String> thisTaskIds = new ArrayList<String>();
        	List<String> otherTaskIds = new ArrayList<String>();
	    	
        	for (int i = 0; i < getTasks().size(); i++) {
	    		thisTaskIds.add(getTasks().get(i).getId());
	    		otherTaskIds.add(job.getTasks().get(i).getId());
	    	}
	    	
	    	result &= thisTaskIds.containsAll(otherTaskIds);
    	}
    	
    	return result;
    }
}
