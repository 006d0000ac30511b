/*
 * Task used by the tests. When run, it adds "job id/task id" plus its payload to the shared LOG,
 * runs an optional action that can block or throw, and then sets its progress. The task and job
 * helpers build the fixtures, and the payload is written to and read from its own XML element.
 */
package com.dalmedex.jobqueue;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Task of the tests: logs "job id/task id" and its payload when it runs, runs its action, then
 * sets its progress. The payload is the field it persists.
 */
public class RecordingTask extends Task {
	/**
	 * Shared by every test and cleared in their setUp. It is synchronized because tasks add to it
	 * on the queue's threads while the test thread reads it.
	 */
	public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

	String payload = "";
	/**
	 * The test sets this to 50 to give a task part-finished progress.
	 */
	int progress = 100;
	Runnable action;

	public RecordingTask(String id, String name) {
		super(id, name);
	}

	static RecordingTask task(String id, Runnable action) {
		RecordingTask task = new RecordingTask(id, "task " + id);
		task.action = action;
		return task;
	}

	static Job job(String id, Task... tasks) {
		Job job = new Job(id, "job " + id);
		for (Task task : tasks) {
			job.addTask(task);
		}
		return job;
	}

	/**
	 * An interrupt while waiting is rethrown as IllegalStateException, which makes the task fail.
	 */
	static Runnable await(final CountDownLatch latch) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	@Override
	protected void executeTask() {
		// Logged before the action runs, so a task whose action throws or blocks still shows up in
		// the LOG.
		LOG.add(getJob().getId() + "/" + getId() + payload);
		if (action != null) {
			action.run();
		}
		// Skipped when the action throws, so a failed task keeps whatever progress it had before.
		setProgressPercent(progress);
	}

	@Override
	protected void persistFields(Document doc, Element taskElement) {
		taskElement.appendChild(createTextElement(doc, "Payload", payload));
	}

	@Override
	protected void loadFields(Document doc, Element taskElement) {
		// Reads back the Payload element that persistFields writes.
		payload = loadTextElement(taskElement, "Payload");
	}
}
