/*
 * Tests PersistingJobQueue against a queue.xml file in a temporary folder. Jobs scheduled on one
 * queue object must be found and run by a new queue built on the same folder. A file that cannot
 * be loaded must make the constructor fail and stay unchanged. After a run or a shutdown, no jobs
 * may be left in the file.
 */
package com.dalmedex.jobqueue;

import static com.dalmedex.jobqueue.RecordingTask.LOG;
import static com.dalmedex.jobqueue.RecordingTask.job;
import static com.dalmedex.jobqueue.RecordingTask.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.config.PersistingJobQueueConfiguration;
import com.dalmedex.jobqueue.impl.PersistingJobQueue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistingJobQueueTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PersistingJobQueueConfiguration configuration = new PersistingJobQueueConfiguration();

	@Before
	public void setUp() {
		LOG.clear();
		configuration.setDataStoreDirectory(folder.getRoot());
	}

	/**
	 * Reads the whole queue.xml from the data store folder as UTF-8 text.
	 */
	private String queueFile() throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "queue.xml").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test(timeout = 10000)
	public void newQueueRunsThePersistedJobsWithTheirFields() throws IOException {
		RecordingTask first = task("1", null);
		// The leading space checks that the payload's whitespace survives the XML round trip, and
		// it also separates the payload from the id in the LOG entry.
		first.payload = " alpha";
		RecordingTask second = task("2", null);
		second.payload = " beta";
		// This queue is never started; the schedule call alone must write the job to the file.
		new PersistingJobQueue(configuration).schedule(job("a", first, second));
		assertTrue(queueFile().contains("<Payload> alpha</Payload>"));

		// A second queue on the same folder loads the job from the file and runs it with its
		// payloads restored.
		JobQueue queue = new PersistingJobQueue(configuration);
		queue.start();
		queue.waitForQueueCompletion();

		assertEquals(Arrays.asList("a/1 alpha", "a/2 beta"), LOG);
		assertFalse(queueFile().contains("<Job"));
	}

	@Test(timeout = 10000)
	public void queueFileThatCannotBeLoadedIsNotOverwritten() throws IOException {
		new PersistingJobQueue(configuration).schedule(job("a", task("1", null)));
		// Builds a file that parses but names a task class that cannot be found.
		String unknownTask = queueFile().replace(RecordingTask.class.getName(), "example.MissingTask");
		// Tries two broken files in turn: XML cut off in the middle, and the unknown task class.
		for (String damaged : Arrays.asList("<PersistingJobQueue><QueuedJobs><Job", unknownTask)) {
			Files.write(new File(folder.getRoot(), "queue.xml").toPath(),
					damaged.getBytes(StandardCharsets.UTF_8));
			try {
				new PersistingJobQueue(configuration);
				fail("loaded " + damaged);
			} catch (IllegalStateException expected) {
				// The failed load must leave the damaged file exactly as written.
				assertEquals(damaged, queueFile());
			}
		}
	}

	@Test(timeout = 30000)
	public void manyJobsScheduledOnARunningQueueAllComplete() {
		JobQueue queue = new PersistingJobQueue(configuration);
		queue.start();
		for (int i = 0; i < 100; i++) {
			queue.schedule(job("job" + i, task("1", null)));
		}

		queue.waitForQueueCompletion();

		assertEquals(100, queue.createSnapshot().getCompletedJobs().size());
	}

	@Test(timeout = 10000)
	public void shutdownRunsTheQueuedJobsFirst() throws IOException {
		// Each task takes about 100 ms, so jobs b and c are most likely still queued when shutdown
		// is called.
		Runnable sleep = new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		JobQueue queue = new PersistingJobQueue(configuration);
		queue.start();
		for (String id : Arrays.asList("a", "b", "c")) {
			queue.schedule(job(id, task("1", sleep)));
		}

		// Expected to run every queued job before returning and then leave no job in the file.
		queue.shutdown();

		assertEquals(Arrays.asList("a/1", "b/1", "c/1"), LOG);
		assertFalse(queueFile().contains("<Job"));
	}
}
