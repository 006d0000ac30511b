/*
 * Adds a data store directory to the queue configuration, held as a plain File with a getter and
 * setter.
 */
package com.dalmedex.jobqueue.config;

import java.io.File;

public class PersistingJobQueueConfiguration extends JobQueueConfiguration {
	/**
	 * Stays null until set; the setter accepts any File without checking that it exists.
	 */
	private File dataStoreDirectory;
	
	public File getDataStoreDirectory() {
		return dataStoreDirectory;
	}

	public void setDataStoreDirectory(File dataStoreDirectory) {
		this.dataStoreDirectory = dataStoreDirectory;
	}
}
