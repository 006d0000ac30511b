/*
 * Stand-in for the maker's flowed-task library (com.dalmedex.concurrency.tasking), which no
 * registry serves: a small working replacement holding only what JobQueueRunner uses.
 */
package com.dalmedex.concurrency.tasking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A task whose work is a flow of steps, built by {@link #initializeFlow()} from the do...
 * methods and run on a thread of its own once the task is started.
 */
public abstract class BasicFlowedTask {

	/** Guards the state of every channel; a paused flow waits on it. */
	static final Object CHANNEL_LOCK = new Object();

	private final String name;
	private final List<FlowedChannel> reactivationChannels = new ArrayList<FlowedChannel>();
	private final Deque<Block> openBlocks = new ArrayDeque<Block>();
	private volatile boolean stopRequested = false;

	public BasicFlowedTask(String name) {
		this.name = name;
	}

	/**
	 * Builds the flow of the task; called once by {@link #start()}.
	 */
	protected abstract void initializeFlow();

	/**
	 * Builds the flow and runs it on a new thread.
	 */
	public void start() {
		final Block flow = new Block();
		openBlocks.push(flow);
		initializeFlow();
		openBlocks.clear();

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				flow.run(null);
			}
		});
		if (name != null) {
			thread.setName(name);
		}
		thread.start();
	}

	/**
	 * Marks the task as asked to stop; the flow's own questions decide when it ends.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Returns the channels that the flow waits on after the running doAsyncOrDirect method.
	 *
	 * @return modifiable list of channels
	 */
	protected List<FlowedChannel> fetchReactivationChannel() {
		return reactivationChannels;
	}

	protected void doWhile(FlowedMethods.Question question) {
		open(new Loop(question));
	}

	protected void doIf(FlowedMethods.Question question) {
		open(new Branch(question));
	}

	protected void doTry() {
		open(new TryCatch());
	}

	protected void doCatch() {
		openBlocks.push(((TryCatch) openBlocks.pop()).catchPart);
	}

	protected void doEnd() {
		openBlocks.pop();
	}

	protected void doDirect(final FlowedMethods.Plain method) {
		add(new Step() {

			@Override
			public void run(Throwable failure) {
				method.execute();
			}
		});
	}

	protected void doAsyncOrDirect(final FlowedMethods.Plain method) {
		add(new Step() {

			@Override
			public void run(Throwable failure) {
				method.execute();
				awaitReactivation();
			}
		});
	}

	protected void doHandleError(final FlowedMethods.Error handler) {
		add(new Step() {

			@Override
			public void run(Throwable failure) {
				handler.execute(failure);
			}
		});
	}

	private void add(Step step) {
		openBlocks.peek().steps.add(step);
	}

	private void open(Block block) {
		add(block);
		openBlocks.push(block);
	}

	private void awaitReactivation() {
		if (reactivationChannels.isEmpty()) {
			return;
		}
		synchronized (CHANNEL_LOCK) {
			while (!isAnyChannelSignalled()) {
				try {
					CHANNEL_LOCK.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		reactivationChannels.clear();
	}

	private boolean isAnyChannelSignalled() {
		for (FlowedChannel channel : reactivationChannels) {
			if (channel.isSignalled()) {
				return true;
			}
		}
		return false;
	}

	private interface Step {
		void run(Throwable failure);
	}

	private static class Block implements Step {
		final List<Step> steps = new ArrayList<Step>();

		@Override
		public void run(Throwable failure) {
			for (Step step : steps) {
				step.run(failure);
			}
		}
	}

	private static class Loop extends Block {
		private final FlowedMethods.Question question;

		Loop(FlowedMethods.Question question) {
			this.question = question;
		}

		@Override
		public void run(Throwable failure) {
			while (question.execute()) {
				super.run(failure);
			}
		}
	}

	private static class Branch extends Block {
		private final FlowedMethods.Question question;

		Branch(FlowedMethods.Question question) {
			this.question = question;
		}

		@Override
		public void run(Throwable failure) {
			if (question.execute()) {
				super.run(failure);
			}
		}
	}

	private static class TryCatch extends Block {
		final Block catchPart = new Block();

		@Override
		public void run(Throwable failure) {
			try {
				super.run(failure);
			} catch (RuntimeException e) {
				catchPart.run(e);
			}
		}
	}
}
