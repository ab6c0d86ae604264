/*
 * Uploads a list of local paths into one remote FTP folder as an Eclipse job. run connects through
 * FTPManager with the userManager given by setUserManager beforehand, changes into remoteFolder,
 * counts files and bytes recursively to size the progress monitor, then uploads each top-level
 * entry as a folder or a file. Entries of neither kind, or whose upload throws, are collected in
 * errorFiles for getErrorFiles, which returns null until run gets past connecting.
 */
package com.calvetro.servercommons.jobs.ftp;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.users.UserManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that uploads local files and folders into remoteFolder, recording entries it could not upload
 * in errorFiles.
 */
public class FTPUploadRunnable extends Job {

	private File[] localFiles;
	private String remoteFolder;
	private ArrayList<File> errorFiles;
	private FTPClient ftpClient;

	UserManager userManager;

	public void setUserManager(UserManager userMgr) {
		this.userManager = userMgr;
	}

	public FTPUploadRunnable(String[] localFiles, String remoteFolder) {
		super("File Upload");
		// Paths are wrapped without any existence check; a missing path is neither directory nor
		// file, so run records it in errorFiles.
		this.localFiles = new File[localFiles.length];
		for (int i = 0; i < localFiles.length; i++) {
			this.localFiles[i] = new File(localFiles[i]);
		}
		this.remoteFolder = remoteFolder;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {

		try {

			ftpClient = FTPManager.getActiveFTPClient(userManager);
			// A failure to enter remoteFolder is reported with the same connection error status.
			ftpClient.changeWorkingDirectory(remoteFolder);

		} catch (Exception e1) {
			e1.printStackTrace();
			return new Status(IStatus.ERROR, "com.calvetro.servercommons", 1, "Can not establish FTP connection",
					e1);
		}

		try {

			int cFiles = getItemCount(localFiles);
			long totalBytes = getQueueBytes(localFiles);
			// The counter is 1-based and advances per top-level entry, while cFiles counts files
			// inside folders, so one folder holding 3 files shows "1/3".
			int counter = 1;

			NumberFormat format = NumberFormat.getInstance();

			errorFiles = new ArrayList<File>();

			// Total work is the byte count capped at the int range, as in the download job.
			monitor.beginTask("Uploading " + cFiles + " files [" + format.format(totalBytes / ((float) 1024 * 1024))
					+ "MB]", (int) Math.min(totalBytes, Integer.MAX_VALUE));

			for (int i = 0; i < localFiles.length; i++) {
				monitor.subTask(
						"Uploading (" + format.format(counter++) + "/" + format.format(cFiles) + "): "
								+ localFiles[i].getName());

				// Returning here still runs monitor.done() in the finally block.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				try {
					if (localFiles[i].isDirectory()) {
						FTPManager.uploadFolder2(ftpClient, localFiles[i], monitor, remoteFolder);

					} else if (localFiles[i].isFile()) {
						FTPManager.uploadFile2(ftpClient, localFiles[i], monitor, remoteFolder);
					} else {
						errorFiles.add(localFiles[i]);
					}

				} catch (Exception e) {
					// An exception from one entry is printed and recorded, and the loop continues with
					// the next.
					e.printStackTrace();
					errorFiles.add(localFiles[i]);
				}
			}

		} finally {
			monitor.done();
		}

		// OK is returned even when errorFiles is non-empty; callers inspect getErrorFiles for
		// failures.
		return Status.OK_STATUS;
	}

	private long getQueueBytes(File[] localFiles) {
		long cBytes = 0;
		for (File f : localFiles) {
			cBytes += getQueueBytes(f);
		}
		return cBytes;
	}

	private long getQueueBytes(File localFile) {
		long cBytes = 0;
		if (localFile.isDirectory()) {

			// listFiles gives null when the folder cannot be read, so such a folder adds 0 bytes.
			for (File f : Objects.requireNonNullElse(localFile.listFiles(), new File[0])) {
				cBytes += getQueueBytes(f);
			}
		} else {
			cBytes += localFile.length();
		}
		return cBytes;
	}

	public int getItemCount(File[] selectedFiles) {
		int itemCount = 0;
		for (File f : selectedFiles) {
			itemCount += getItemCount(f);
		}
		return itemCount;
	}

	/**
	 * Count the number of files in a given directory
	 */
	public int getItemCount(File selectedFile) {
		// Only files are counted: an empty folder gives 0, while a plain or missing path gives 1.
		int itemCount = 0;

		if (selectedFile.isDirectory()) {
			for (File f : Objects.requireNonNullElse(selectedFile.listFiles(), new File[0])) {
				if (f.isDirectory()) {
					itemCount += getItemCount(f);
				} else {
					itemCount++;
				}
			}
		} else {
			itemCount++;
		}

		return itemCount;
	}

	public ArrayList<File> getErrorFiles() {
		return errorFiles;
	}

}
