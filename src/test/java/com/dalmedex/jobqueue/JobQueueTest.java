/*
 * Tests BasicJobQueue through its public calls. Each test builds jobs from RecordingTask,
 * schedules them, waits for the queue to drain, then checks the shared LOG of task runs, statuses,
 * listener events, snapshots or progress. setUp gives every test a fresh queue and an empty LOG.
 * The started and release latches let a test hold one task in the middle of its run so it can look
 * at a busy queue. tearDown opens the release latch before shutdown, so a task still held there
 * can finish.
 */
package com.dalmedex.jobqueue;

import static com.dalmedex.jobqueue.RecordingTask.LOG;
import static com.dalmedex.jobqueue.RecordingTask.await;
import static com.dalmedex.jobqueue.RecordingTask.job;
import static com.dalmedex.jobqueue.RecordingTask.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.JobQueueSnapshot;
import com.dalmedex.jobqueue.config.JobQueueConfiguration;
import com.dalmedex.jobqueue.impl.BasicJobQueue;
import com.dalmedex.jobqueue.listeners.JobEvent;
import com.dalmedex.jobqueue.listeners.JobExecutionListener;
import com.dalmedex.jobqueue.listeners.JobFailedEvent;
import com.dalmedex.jobqueue.listeners.TaskEvent;
import com.dalmedex.jobqueue.listeners.TaskExecutionListener;
import com.dalmedex.jobqueue.listeners.TaskFailedEvent;
import com.dalmedex.jobqueue.status.JobStatus;
import com.dalmedex.jobqueue.status.TaskStatus;
import com.dalmedex.jobqueue.strategy.CancelIdenticalJobQueueingStrategy;
import com.dalmedex.jobqueue.util.JobQueueUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class JobQueueTest {
	/** Covers tearDown too, which waits for the test's queue to drain. */
	@Rule
	public Timeout timeout = Timeout.seconds(10);

	/**
	 * setUp builds the queue from this object, so a test that changes it must build a new
	 * BasicJobQueue itself, as identicalJobCancelsTheQueuedOne does.
	 */
	private JobQueueConfiguration configuration = new JobQueueConfiguration();
	private JobQueue queue;
	private CountDownLatch started = new CountDownLatch(1);
	private CountDownLatch release = new CountDownLatch(1);
	/**
	 * As a task action, this counts down started so the test thread knows the task is inside
	 * executeTask, then blocks until release is counted down.
	 */
	private Runnable blockUntilReleased = new Runnable() {

		@Override
		public void run() {
			started.countDown();
			await(release).run();
		}
	};

	@Before
	public void setUp() {
		LOG.clear();
		configuration.setQueueName("test-queue");
		queue = new BasicJobQueue(configuration);
	}

	@After
	public void tearDown() {
		// Without this, a task still blocked in blockUntilReleased would keep the queue busy, and
		// shutdown would wait until the timeout fails the test.
		release.countDown();
		queue.shutdown();
	}

	@Test
	public void runsJobsAndTasksInOrderScheduled() {
		queue.start();
		Job first = job("a", task("1", null), task("2", null));
		Job second = job("b", task("1", null));
		queue.schedule(first);
		queue.schedule(second);

		JobQueueUtilities.waitForQueueCompletion(queue);

		assertEquals(Arrays.asList("a/1", "a/2", "b/1"), LOG);
		JobQueueSnapshot snapshot = queue.createSnapshot();
		assertEquals(Arrays.asList(first, second), snapshot.getCompletedJobs());
		assertEquals(0, snapshot.getQueuedJobs().size() + snapshot.getRunningJobs().size());
	}

	@Test
	public void failingTaskFailsItsJobAndTheQueueGoesOn() {
		final IllegalStateException failure = new IllegalStateException("broken");
		RecordingTask failing = task("1", new Runnable() {

			@Override
			public void run() {
				throw failure;
			}
		});
		EventLog events = new EventLog();
		failing.addTaskExecutionListener(events);
		// The failing task throws before task 2 gets a turn, so the expected LOG has no "a/2": the
		// rest of a failed job is skipped.
		Job failed = job("a", failing, task("2", null));
		failed.addJobExecutionListener(events);
		Job next = job("b", task("1", null));
		queue.start();
		queue.schedule(failed);
		queue.schedule(next);

		queue.waitForQueueCompletion();

		assertEquals(TaskStatus.FAILED, failing.getStatus());
		// assertSame checks that the very exception thrown by the action reaches the task
		// listener, not a wrapped copy.
		assertSame(failure, events.taskFailure.getThrowable());
		assertEquals(JobStatus.FAILED, failed.getStatus());
		assertSame(failing, events.jobFailure.getFailedTask());
		assertEquals(Arrays.asList("a/1", "b/1"), LOG);
		assertEquals(JobStatus.COMPLETED, next.getStatus());
	}

	@Test
	public void jobWhoseListenerThrowsStillLeavesTheQueue() {
		Job job = job("a", task("1", null));
		// Throwing from onJobCompleted must not stop the queue; the expected LOG shows job b still
		// runs afterwards.
		job.addJobExecutionListener(new EventLog() {

			@Override
			public void onJobCompleted(JobEvent event) {
				throw new IllegalStateException("broken listener");
			}
		});
		queue.start();
		queue.schedule(job);
		queue.schedule(job("b", task("1", null)));

		queue.waitForQueueCompletion();

		assertEquals(Arrays.asList("a/1", "b/1"), LOG);
	}

	@Test
	public void listenersHearJobAndTaskStartAndCompletion() {
		RecordingTask task = task("1", null);
		EventLog events = new EventLog();
		task.addTaskExecutionListener(events);
		Job job = job("a", task);
		job.addJobExecutionListener(events);
		queue.start();
		queue.schedule(job);

		queue.waitForQueueCompletion();

		assertEquals(Arrays.asList("job started a", "task started 1", "task completed 1",
				"job completed a"), events.events);
	}

	@Test
	public void cancelledJobsStopBeforeTheirNextTask() throws InterruptedException {
		Job running = job("r", task("1", blockUntilReleased), task("2", null));
		EventLog events = new EventLog();
		running.addJobExecutionListener(events);
		Job queued = job("q", task("1", null));
		queued.addJobExecutionListener(events);
		queue.start();
		queue.schedule(running);
		queue.schedule(queued);
		// Returns only once r/1 is running, so cancelling r hits a job in the middle of its run
		// while q is still queued.
		started.await();

		queued.cancel();
		running.cancel();
		release.countDown();
		queue.waitForQueueCompletion();

		assertEquals(Arrays.asList("r/1"), LOG);
		// Job q was cancelled before it started, so it is expected to fire no events at all, not
		// even a cancel event.
		assertEquals(Arrays.asList("job started r", "job cancelled r"), events.events);
	}

	@Test
	public void progressAveragesTasksAndJobs() {
		// A queue with no jobs reports 100.
		assertEquals(100, queue.getProgressPercent());
		RecordingTask half = task("2", null);
		half.progress = 50;
		Job job = job("a", task("1", null), half);
		queue.schedule(job);
		queue.schedule(job("empty"));
		// Neither job has run yet, and the queue is expected to report 50 over its two jobs.
		assertEquals(50, queue.getProgressPercent());

		queue.start();
		queue.waitForQueueCompletion();

		// 75 is the mean of task 1's default progress of 100 and task 2's 50.
		assertEquals(75, job.getProgressPercent());
		// 87 is 87.5, the mean of job a's 75 and the empty job's 100, cut to an int.
		assertEquals(87, queue.getProgressPercent());
		job.cancel();
		// Cancelling a finished job is expected to force its progress to 100.
		assertEquals(100, job.getProgressPercent());
	}

	@Test
	public void snapshotListsRunningAndWaitingJobs() throws InterruptedException {
		Job running = job("r", task("1", blockUntilReleased));
		Job waiting = job("w", task("1", null));
		queue.start();
		queue.schedule(running);
		queue.schedule(waiting);
		started.await();

		JobQueueSnapshot snapshot = queue.createSnapshot();

		// The snapshot is taken while r/1 is held, so r counts as running and w counts as still
		// queued.
		assertEquals(Arrays.asList(running), snapshot.getRunningJobs());
		assertEquals(Arrays.asList(waiting), snapshot.getQueuedJobs());
		assertEquals(Collections.emptyList(), snapshot.getCompletedJobs());
	}

	@Test
	public void identicalJobCancelsTheQueuedOne() {
		configuration.setQueueingStrategy(new CancelIdenticalJobQueueingStrategy());
		// Replaces the queue from setUp, so this queue uses the strategy set on the line above.
		queue = new BasicJobQueue(configuration);
		Job first = job("a", task("1", null));
		Job otherTasks = job("a", task("2", null));
		Job identical = job("a", task("1", null));
		queue.schedule(first);
		queue.schedule(otherTasks);
		// The queue is not started yet, so all three jobs sit queued together when the strategy
		// sees each one arrive.
		queue.schedule(identical);

		queue.start();
		queue.waitForQueueCompletion();

		assertEquals(JobStatus.CANCELLED, first.getStatus());
		// The second job shares id "a" but has a different task, so the strategy keeps it. The
		// third job matches the first, so the first is cancelled and "a/1" runs only once, last.
		assertEquals(Arrays.asList("a/2", "a/1"), LOG);
		assertEquals(JobStatus.COMPLETED, identical.getStatus());
	}

	@Test
	public void waitForReturnsOnceTheJobHasLeftTheQueue() {
		Job first = job("a", task("1", null));
		Job second = job("b", task("1", blockUntilReleased));
		queue.start();
		queue.schedule(first);
		queue.schedule(second);

		// Job b blocks until tearDown releases it, so returning here shows waitFor needs only job
		// a to leave the queue, not the whole queue to drain.
		JobQueueUtilities.waitFor(queue, first);

		assertEquals(JobStatus.COMPLETED, first.getStatus());
		assertNotEquals(JobStatus.COMPLETED, second.getStatus());
		// Expected to return at once for a job that was never scheduled; otherwise the timeout
		// fails the test.
		JobQueueUtilities.waitFor(queue, job("not scheduled"));
	}

	/**
	 * Records the events of the jobs and tasks it listens to.
	 */
	private static class EventLog implements JobExecutionListener, TaskExecutionListener {
		/**
		 * Listener calls come from the queue's threads while the test thread reads the list
		 * afterwards, hence the synchronized wrapper.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Only the last failure event is kept; it stays null if no failure was heard.
		 */
		JobFailedEvent jobFailure;
		TaskFailedEvent taskFailure;

		@Override
		public void onJobStarted(JobEvent event) {
			events.add("job started " + event.getJob().getId());
		}

		@Override
		public void onJobCompleted(JobEvent event) {
			events.add("job completed " + event.getJob().getId());
		}

		@Override
		public void onJobCancelled(JobEvent event) {
			events.add("job cancelled " + event.getJob().getId());
		}

		@Override
		public void onJobFailed(JobFailedEvent event) {
			jobFailure = event;
		}

		@Override
		public void onTaskStarted(TaskEvent event) {
			events.add("task started " + event.getTask().getId());
		}

		@Override
		public void onTaskCompleted(TaskEvent event) {
			events.add("task completed " + event.getTask().getId());
		}

		@Override
		public void onTaskFailed(TaskFailedEvent event) {
			taskFailure = event;
		}
	}
}
