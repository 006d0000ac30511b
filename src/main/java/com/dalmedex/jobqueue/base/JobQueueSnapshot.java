package com.dalmedex.jobqueue.base;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a point in time snapshot for a job queue. It provides the client the ability
 * to get the current status of the job queue.
 */
public final class JobQueueSnapshot {

	private List<Job> runningJobs = new ArrayList<Job>();
	private List<Job> queuedJobs = new ArrayList<Job>();
	private List<Job> completedJobs = new ArrayList<Job>();
	
	public JobQueueSnapshot() {
		
	}

    /**
     * Returns the jobs currently executing.
     *
     * @return jobs currently executing
     */
    public List<Job> getRunningJobs() {
    	// Returns the live list, not a copy, so whoever builds the snapshot fills it through these
    	// getters.
    	return runningJobs;
    }
    
    /**
     * Returns the jobs that are currently in the queue.
     *
     * @return jobs that are currently in the queue
     */
    public List<Job> getQueuedJobs() {
    	return queuedJobs;
    }
    
    /**
     * Returns the jobs that have been completed.
     *
     * @return jobs that have been completed
     */
    public List<Job> getCompletedJobs() {
    	return completedJobs;
    }
}
