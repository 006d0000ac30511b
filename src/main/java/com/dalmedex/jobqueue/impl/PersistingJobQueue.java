/*
 * Keeps a job queue's queued and running jobs in a queue.xml file inside the configured data store
 * directory. On construction it reloads and schedules the jobs already in that file. A listener on
 * the queue's runner then rewrites the whole file after each queueing, dequeue, execution start,
 * execution completion and shutdown event. Each job is written as a Job element tagged with its
 * class name and filled by the job's own persist method. It is read back through reflection with a
 * two-String constructor and then the job's load method. Completed jobs are never written.
 */
package com.dalmedex.jobqueue.impl;

import com.dalmedex.jobqueue.base.Job;
import com.dalmedex.jobqueue.base.JobQueue;
import com.dalmedex.jobqueue.base.JobQueueSnapshot;
import com.dalmedex.jobqueue.config.PersistingJobQueueConfiguration;
import com.dalmedex.jobqueue.listeners.JobQueueRunnerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PersistingJobQueue extends JobQueue {
	private File dataStoreDirectory;

	private File queueFile;

	public PersistingJobQueue(PersistingJobQueueConfiguration configuration) {
		super(configuration);
		dataStoreDirectory = configuration.getDataStoreDirectory();
		// Creates the directory and any missing parents before the file is read or written.
		dataStoreDirectory.mkdirs();
		queueFile = new File(dataStoreDirectory, "queue.xml");
		// Registered before initialize, so the listener is already in place while the loaded jobs
		// are scheduled.
		getJobQueueRunner().addJobQueueRunnerListener(
				new PersistingJobQueueListener());
		initialize();
	}

	private void initialize() {
		if (queueFile.exists()) {
			List<Job> jobs = loadState(queueFile);
			for (Job job : jobs) {
				// Jobs are scheduled in file order, so jobs that were running when the file was
				// last written come back together with the queued ones.
				schedule(job);
			}
		}
	}

	private void persistState(File file, List<Job> runningJobs,
			List<Job> queuedJobs) {
		FileOutputStream fos = null;

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = null;

		try {
			// FileOutputStream truncates the file, so every call replaces the previous content
			// instead of appending to it.
			fos = new FileOutputStream(file);

			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.newDocument();

			// Root Element
			Element rootElement = doc.createElement("PersistingJobQueue");
			doc.appendChild(rootElement);

			// Running Jobs
			Element runningJobsElement = doc.createElement("RunningJobs");
			for (Job job : runningJobs) {
				persistJob(doc, runningJobsElement, job);
			}
			rootElement.appendChild(runningJobsElement);

			// Queued Jobs
			Element queuedJobsElement = doc.createElement("QueuedJobs");
			for (Job job : queuedJobs) {
				persistJob(doc, queuedJobsElement, job);
			}
			rootElement.appendChild(queuedJobsElement);

			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			// This key is read by Apache-based transformers and sets a two-space indent; INDENT
			// alone does not fix the width.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(fos);

			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			// Errors are printed and not rethrown, so a failed write does not reach the listener
			// callback or the runner that fired it.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void persistJob(Document doc, Element parent, Job job) {
		Element jobElement = doc.createElement("Job");
		// loadState later passes this fully qualified name to Class.forName to re-create the job.
		jobElement.setAttribute("Class", job.getClass().getName());

		// The job writes its own data into its element; this method adds only the element and the
		// class name.
		job.persist(doc, jobElement);

		parent.appendChild(jobElement);
	}

	private List<Job> loadState(File file) {
		List<Job> jobs = new ArrayList<Job>();
		boolean isLoaded = false;

		FileInputStream fis = null;

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// refuse DOCTYPE declarations so no external entities are resolved
		try {
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// If the parser does not recognise that feature, entity references are at least left
			// unexpanded.
			documentBuilderFactory.setExpandEntityReferences(false);
		}
		DocumentBuilder documentBuilder = null;

		try {
			fis = new FileInputStream(file);

			documentBuilder = documentBuilderFactory.newDocumentBuilder();

			Document doc = documentBuilder.parse(fis);

			Element rootElement = doc.getDocumentElement();

			// getElementsByTagName searches all descendants in document order, so running and
			// queued jobs come back as one list. A file with one running and two queued jobs
			// yields running, queued1, queued2.
			NodeList jobNodes = rootElement.getElementsByTagName("Job");

			for (int i = 0; i < jobNodes.getLength(); i++) {
				Element jobElement = (Element) jobNodes.item(i);

				Class<?> jobClass = Class.forName(jobElement
						.getAttribute("Class"));

				// Every persisted job class must declare a public constructor taking two Strings,
				// since getConstructor finds only public ones.
				Constructor<?> constructor = jobClass.getConstructor(
						new Class[] { String.class, String.class });

				// Built with two empty strings, then given its own element through load.
				Job job = (Job) constructor.newInstance(new Object[] {
						"", "" });

				job.load(doc, jobElement);

				jobs.add(job);
			}
			// Reached only after every Job element was re-created; any caught exception skips it
			// and leads to the IllegalStateException below.
			isLoaded = true;

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// a partial list would be persisted over the jobs that could not be loaded
		if (!isLoaded) {
			throw new IllegalStateException("Could not load the jobs in " + file);
		}
		return jobs;
	}

	/**
	 * Each callback except initialization rewrites the file from a fresh snapshot, so the file
	 * follows the runner's state after the most recent event.
	 */
	private class PersistingJobQueueListener implements JobQueueRunnerListener {

		@Override
		public void onQueueInitialized(JobQueueRunner jobQueueRunner) {

		}

		@Override
		public void onQueueShutdown(JobQueueRunner jobQueueRunner) {
			// Fired by shutdown after its drain, so both lists are normally empty and the file
			// keeps only empty RunningJobs and QueuedJobs elements.
			JobQueueSnapshot snapshot = jobQueueRunner.createSnapshot();
			persistState(queueFile, snapshot.getRunningJobs(),
					snapshot.getQueuedJobs());
		}

		@Override
		public void onJobQueued(Job job, JobQueueRunner jobQueueRunner) {
			// enqueueJob fires this only after adding the job, so the new job is included in what
			// is written.
			JobQueueSnapshot snapshot = jobQueueRunner.createSnapshot();
			persistState(queueFile, snapshot.getRunningJobs(),
					snapshot.getQueuedJobs());
		}

		@Override
		public void onJobDequeued(Job job, JobQueueRunner jobQueueRunner) {
			// Fired after runJob has removed the job from runningJobs, so a finished or failed job
			// drops out of the file here.
			JobQueueSnapshot snapshot = jobQueueRunner.createSnapshot();
			persistState(queueFile, snapshot.getRunningJobs(),
					snapshot.getQueuedJobs());
		}

		@Override
		public void onJobExecutionStarted(Job job, JobQueueRunner jobQueueRunner) {
			// The job is already in runningJobs here, so it is written under RunningJobs.
			JobQueueSnapshot snapshot = jobQueueRunner.createSnapshot();
			persistState(queueFile, snapshot.getRunningJobs(),
					snapshot.getQueuedJobs());
		}

		@Override
		public void onJobExecutionCompleted(Job job,
				JobQueueRunner jobQueueRunner) {
			// The job is still in runningJobs here; it leaves the file only at the dequeued event
			// that follows.
			JobQueueSnapshot snapshot = jobQueueRunner.createSnapshot();
			persistState(queueFile, snapshot.getRunningJobs(),
					snapshot.getQueuedJobs());
		}
	}
}
