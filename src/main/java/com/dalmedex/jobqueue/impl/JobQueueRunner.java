/*
 * Runs one loop on a flowed task that takes jobs from a queued list one at a time, executes each
 * against the owning queue, and moves it through the running list into the completed list. Clients
 * add jobs with enqueueJob, and a queueing strategy decides where each job lands; the loop always
 * takes the head of that list. When the list is empty, the loop registers a trigger channel, and
 * enqueueJob, waitForCompletion and requestStop signal it. The job lists and the trigger are
 * guarded by queueLock, the listeners by listenerLock, and the drain wait by lockObject with its
 * condition.
 */
package com.dalmedex.jobqueue.impl;

import com.dalmedex.concurrency.tasking.BasicFlowedTask;
import com.dalmedex.concurrency.tasking.FlowedChannel;
import com.dalmedex.concurrency.tasking.FlowedMethods;
import com.dalmedex.concurrency.tasking.SimpleFlowedChannel;
import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.JobQueueSnapshot;
import com.dalmedex.jobqueue.listeners.JobQueueRunnerListener;
import com.dalmedex.jobqueue.status.JobStatus;
import com.dalmedex.jobqueue.strategy.JobQueueingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class JobQueueRunner extends BasicFlowedTask {

	private JobQueue queue;
	/**
	 * lockObject and queueEmptyCondition serve only the drain wait: waitForCompletion waits on the
	 * condition, and notifyQueueEmpty signals it.
	 */
	private Lock lockObject = new ReentrantLock();
	private Condition queueEmptyCondition = lockObject.newCondition();
	private List<Job> queuedJobs = new ArrayList<Job>();
	private List<Job> runningJobs = new ArrayList<Job>();
	private List<Job> completedJobs = new ArrayList<Job>();
	/**
	 * Guards queuedJobs, runningJobs, completedJobs and queueTrigger; every read or change of them
	 * in this class happens inside it.
	 */
	private final Object queueLock = new Object();
	private final Object listenerLock = new Object();
	private JobQueueingStrategy jobQueueingStrategy;
	/**
	 * Set only while waitForCompletion is draining; while set, waitForJob registers no trigger, so
	 * the loop keeps passing until the drain is released.
	 */
	private boolean isDrainRequested = false;
	/**
	 * Null until the loop first finds the queue empty; each such pass replaces it with a new
	 * channel, and signalQueueTrigger signals whichever channel is current.
	 */
	private FlowedChannel queueTrigger = null;

	private List<JobQueueRunnerListener> listeners = new ArrayList<JobQueueRunnerListener>();

	public JobQueueRunner(String name,
			JobQueueingStrategy jobQueueingStrategy, 
			JobQueue queue) {
		super(name);
		this.queue = queue;
		this.jobQueueingStrategy = jobQueueingStrategy;
	}

	/**
	 * This method allows clients to submit jobs to the job queue.
	 * 
	 * @param job
	 */
	public void enqueueJob(Job job) {
		synchronized (queueLock) {
			// The strategy decides where in queuedJobs the job is placed; runJob always removes
			// index 0, so the strategy fixes the execution order.
			jobQueueingStrategy.enqueueJob(job, queuedJobs);
			signalQueueTrigger();
		}
		// Fired outside queueLock, as every event in this class is, so listenerLock is never taken
		// while queueLock is held; listeners may call createSnapshot, which takes queueLock.
		fireJobQueuedEvents(job);
	}

	/**
	 * Wait for all queued and running jobs to complete before allowing the
	 * calling thread to proceed.
	 * 
	 */
	public void waitForCompletion() {
		lockObject.lock();

		try {
			// Set before signalling, so a loop parked on an empty queue wakes up, registers no new
			// trigger, and reaches isQueueEmpty, which signals this waiter.
			isDrainRequested = true;
			signalQueueTrigger();
			// Rechecked after every wake-up. With two queued jobs, no signal follows the first job
			// because one job is still queued. After the second job, runJob has already removed it
			// from runningJobs, so both counts read zero.
			while ((getQueuedJobCount() > 0) || (getRunningJobCount() > 0)) {
				queueEmptyCondition.await();
			}
			isDrainRequested = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lockObject.unlock();
		}

	}

	/**
	 * Create a snapshot of the current execution state of the job queue.
	 * 
	 * @return
	 */
	public JobQueueSnapshot createSnapshot() {
		// Copies all three lists under one hold of queueLock, so a job never appears in two lists
		// of the same snapshot.
		JobQueueSnapshot snapshot = new JobQueueSnapshot();

		synchronized (queueLock) {
			snapshot.getRunningJobs().addAll(
					Collections.unmodifiableList(new ArrayList<Job>(
							runningJobs)));
			snapshot.getQueuedJobs().addAll(
					Collections.unmodifiableList(new ArrayList<Job>(queuedJobs)));
			snapshot.getCompletedJobs().addAll(
					Collections.unmodifiableList(new ArrayList<Job>(
							completedJobs)));
		}

		return snapshot;
	}

	private void signalQueueTrigger() {
		synchronized (queueLock) {
			if (queueTrigger != null) {
				queueTrigger.signal();
			}
		}
	}

	@Override
	public void start() {
		super.start();
		fireQueueInitializedEvents();
	}

	/**
	 * Drains all jobs from the queue/stops executing.
	 * 
	 */
	public void shutdown() {
		// Order matters: draining first leaves no queued or running jobs, stopping then ends the
		// loop, and only after that do listeners see the shutdown.
		waitForCompletion();
		requestStop();

		fireQueueShutdownEvents();
	}

	private int getQueuedJobCount() {
		int count = 0;

		synchronized (queueLock) {
			count = queuedJobs.size();
		}

		return count;
	}

	private int getRunningJobCount() {
		int count = 0;

		synchronized (queueLock) {
			count = runningJobs.size();
		}

		return count;
	}

	private int getCompletedJobCount() {
		int count = 0;

		synchronized (queueLock) {
			count = completedJobs.size();
		}

		return count;
	}

	public void addJobQueueRunnerListener(JobQueueRunnerListener listener) {
		synchronized (listenerLock) {
			listeners.add(listener);
		}
	}

	private void fireQueueInitializedEvents() {
		synchronized (listenerLock) {
			for (JobQueueRunnerListener listener : listeners) {
				listener.onQueueInitialized(this);
			}
		}
	}

	private void fireQueueShutdownEvents() {
		synchronized (listenerLock) {
			for (JobQueueRunnerListener listener : listeners) {
				listener.onQueueShutdown(this);
			}
		}
	}

	private void fireJobQueuedEvents(Job job) {
		synchronized (listenerLock) {
			for (JobQueueRunnerListener listener : listeners) {
				listener.onJobQueued(job, this);
			}
		}
	}

	private void fireJobDeQueuedEvents(Job job) {
		synchronized (listenerLock) {
			for (JobQueueRunnerListener listener : listeners) {
				listener.onJobDequeued(job, this);
			}
		}
	}

	private void fireJobExecutionStartedEvents(Job job) {
		synchronized (listenerLock) {
			for (JobQueueRunnerListener listener : listeners) {
				listener.onJobExecutionStarted(job, this);
			}
		}
	}

	private void fireJobExecutionCompletedEvents(Job job) {
		synchronized (listenerLock) {
			for (JobQueueRunnerListener listener : listeners) {
				listener.onJobExecutionCompleted(job, this);
			}
		}
	}

	@Override
	public void requestStop() {
		super.requestStop();
		// Wakes a loop parked on an empty queue, so keepQueueRunning can see the stop and end the
		// loop.
		signalQueueTrigger();
	}

	/**
	 * Each pass of the stop-checked loop may register a trigger when idle. It then runs the head
	 * job if one is queued and routes any failure of runJob to jobFailed. Finally, it signals a
	 * drain waiter when the queue is empty.
	 */
	protected void initializeFlow() {

        /* main loop, runs until a stop is requested */
		doWhile(keepQueueRunning);
		
		/* jobs available? */
		doAsyncOrDirect(waitForJob);
		/* run job */
		doIf(isJobFound);
		{
			doTry();
			{
				doAsyncOrDirect(runJob);
			}
			doCatch();
			{
				// jobFailed does nothing, so a throwing job does not end the loop and the next
				// pass takes the following job.
				doHandleError(jobFailed);
			}
			doEnd();
		}
		doEnd();
		// Checked after every pass, with or without a job, so a drain requested on an idle, empty
		// queue is also released.
		doIf(isQueueEmpty);
		{
			doDirect(notifyQueueEmpty);
		}
		doEnd();
		doEnd();
	}

	private FlowedMethods.Question isQueueEmpty = new FlowedMethods.Question() {

		@Override
		public boolean execute() {
			return getQueuedJobCount() == 0;
		}
	};

	private FlowedMethods.Plain notifyQueueEmpty = new FlowedMethods.Plain() {

		@Override
		public void execute() {
			lockObject.lock();
			try {
				// signal wakes at most one waiter; a signal sent with no waiter is lost, but
				// waitForCompletion checks both counts before it waits.
				queueEmptyCondition.signal();
			} finally {
				lockObject.unlock();
			}

		}
	};

	private FlowedMethods.Question keepQueueRunning = new FlowedMethods.Question() {

		@Override
		public boolean execute() {
			boolean doContinue = true;
			synchronized (queueLock) {
				doContinue = !isStopRequested();
			}
			return doContinue;
		}
	};

	private FlowedMethods.Plain waitForJob = new FlowedMethods.Plain() {

		@Override
		public void execute() {
			synchronized (queueLock) {
				// A trigger is registered only when there is no drain, no stop and no queued job;
				// otherwise the pass goes straight on to isJobFound.
				if (!isDrainRequested && !isStopRequested() && queuedJobs.size() == 0) {
					queueTrigger = new SimpleFlowedChannel();
					fetchReactivationChannel().add(queueTrigger);
				}
			}
		}
	};

	private FlowedMethods.Question isJobFound = new FlowedMethods.Question() {

		@Override
		public boolean execute() {
			boolean doContinue = true;
			synchronized (queueLock) {
				// Needed because waitForJob can return with an empty queue, for example when a
				// drain is requested.
				doContinue = queuedJobs.size() > 0;
			}
			return doContinue;
		}
	};

	private FlowedMethods.Plain runJob = new FlowedMethods.Plain() {

		@Override
		public void execute() {
			Job runningJob = null;
			synchronized (queueLock) {
				runningJob = queuedJobs.remove(0);
				runningJobs.add(runningJob);
			}

			try {
				// Only NOT_STARTED jobs are executed; a job in any other status passes through
				// runningJobs without running, and no started or completed event fires for it.
				if (runningJob.getStatus() == JobStatus.NOT_STARTED) {
					fireJobExecutionStartedEvents(runningJob);
					runningJob.execute(queue);
					fireJobExecutionCompletedEvents(runningJob);
				}
			} finally {
				// Runs even when execute throws: the job leaves runningJobs and goes to
				// completedJobs only if its status is COMPLETED. The dequeued event still fires
				// before the exception reaches doCatch.
				synchronized (queueLock) {
					runningJobs.remove(runningJob);
					if (runningJob.getStatus() == JobStatus.COMPLETED) {
						completedJobs.add(runningJob);
					}
				}
				fireJobDeQueuedEvents(runningJob);
			}

		}
	};

	private FlowedMethods.Error jobFailed = new FlowedMethods.Error() {

		@Override
		public void execute(Throwable failure) {
			// failures are ignored so the queue keeps running
		}
	};
}
