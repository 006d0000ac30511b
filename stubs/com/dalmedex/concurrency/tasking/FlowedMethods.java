/*
 * Stand-in for the maker's flowed-task library (com.dalmedex.concurrency.tasking), which no
 * registry serves: a small working replacement holding only what JobQueueRunner uses.
 */
package com.dalmedex.concurrency.tasking;

/**
 * The kinds of method a flow is built from.
 */
public interface FlowedMethods {

	/**
	 * A step of the flow.
	 */
	interface Plain {
		void execute();
	}

	/**
	 * A condition of a doWhile or doIf block.
	 */
	interface Question {
		boolean execute();
	}

	/**
	 * A handler of the failure of a step inside a doTry block.
	 */
	interface Error {
		void execute(Throwable failure);
	}
}
