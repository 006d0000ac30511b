/*
 * Builds a job queue from a named configuration, schedules two jobs of two tasks each, then waits
 * for the queue to finish and shuts it down. createJob adds a listener to each job that prints how
 * that job ended. PrintTask prints its name and sets its progress to 100, or throws instead when
 * built with fail set. Only the upload job's first task is built with fail set.
 */
import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.Task;
import com.dalmedex.jobqueue.config.JobQueueConfiguration;
import com.dalmedex.jobqueue.impl.BasicJobQueue;
import com.dalmedex.jobqueue.listeners.JobEvent;
import com.dalmedex.jobqueue.listeners.JobExecutionListener;
import com.dalmedex.jobqueue.listeners.JobFailedEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs two jobs on a basic job queue, the second with a task that throws, and prints their outcomes.
 */
public class QueueExample {

	public static void main(String[] args) {
		JobQueueConfiguration configuration = new JobQueueConfiguration();
		configuration.setQueueName("example-queue");
		JobQueue queue = new BasicJobQueue(configuration);
		queue.start();

		queue.schedule(createJob("report", new PrintTask("fetch", "Fetch data", false),
				new PrintTask("write", "Write report", false)));
		queue.schedule(createJob("upload", new PrintTask("connect", "Connect", true),
				new PrintTask("send", "Send report", false)));

		// Called before shutdown so the queue waits for the two scheduled jobs to finish.
		queue.waitForQueueCompletion();
		queue.shutdown();
	}

	private static Job createJob(String id, Task... tasks) {
		Job job = new Job(id, "Job " + id);
		for (Task task : tasks) {
			job.addTask(task);
		}
		// onJobStarted is left empty, so only a job's end state is printed.
		job.addJobExecutionListener(new JobExecutionListener() {

			@Override
			public void onJobStarted(JobEvent event) {
			}

			@Override
			public void onJobCompleted(JobEvent event) {
				System.out.println(event.getJob().getName() + ": completed");
			}

			@Override
			public void onJobCancelled(JobEvent event) {
				System.out.println(event.getJob().getName() + ": cancelled");
			}

			@Override
			public void onJobFailed(JobFailedEvent event) {
				System.out.println(event.getJob().getName() + ": failed at task '"
						+ event.getFailedTask().getName() + "'");
			}
		});
		return job;
	}

	/**
	 * Prints its name, or throws when told to fail.
	 */
	public static class PrintTask extends Task {
		private boolean fail;

		public PrintTask(String id, String name, boolean fail) {
			super(id, name);
			this.fail = fail;
		}

		@Override
		protected void executeTask() {
			// The check comes before the print, so a failing task prints nothing and never sets
			// its progress.
			if (fail) {
				throw new IllegalStateException("no connection");
			}
			System.out.println("  running " + getName());
			setProgressPercent(100);
		}

		/**
		 * Both hooks are empty, so fail is never written to or read from the task's XML element.
		 */
		@Override
		protected void persistFields(Document doc, Element taskElement) {
		}

		@Override
		protected void loadFields(Document doc, Element taskElement) {
		}
	}
}
