package com.calvetro.servercommons.jobs.ftp;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.users.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that downloads a list of remote paths into localFolder over one FTP connection, collecting
 * entries it could not handle in Errorftp.
 */
public class FTPDownloadRunnable extends Job {

	private FTPClient ftpClient;

	private HashMap<FTPFile,String> remoteFilesPerParent;

	private FTPFile[] remoteFiles;
	private String localFolder;
	private ArrayList<FTPFile> Errorftp;
	UserManager userManager;
	List<String> remoteFilesPath;

	public void setUserManager(UserManager userMgr) {
		this.userManager = userMgr;
	}

	public FTPDownloadRunnable(List<String> remoteFiles, String localFolder) {
		super("File Transfer");
		this.remoteFilesPath = remoteFiles;
		this.localFolder = localFolder;

	}

	@Override
	public IStatus run(IProgressMonitor monitor) {

		try {
			ftpClient = FTPManager.getActiveFTPClient(userManager);
		} catch (Exception e1) {
			e1.printStackTrace();
			return new Status(IStatus.ERROR, "com.calvetro.servercommons", 1,
					"Can not establish FTP connection", e1);
		}
		// Filled with the same FTPFile objects stored in remoteFiles, so later lookups must use
		// those exact instances.
		remoteFilesPerParent = new HashMap<FTPFile,String>();

		// Slot i holds the entry for remoteFilesPath index i; paths whose lookup throws are
		// dropped after the loop.
		remoteFiles = new FTPFile[remoteFilesPath.size()];

		for (int i = 0; i < remoteFilesPath.size(); i++) {

			String rFile = remoteFilesPath.get(i);

			try {

				FTPFile fileinfo = FTPManager.getFtpFile(ftpClient, rFile);
				remoteFiles[i] = fileinfo;

				
				remoteFilesPerParent.put(fileinfo, FileUtils.getFile(rFile).getParent()); // remember the parent directory of the remote file

			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

		}
		remoteFiles = Arrays.stream(remoteFiles).filter(Objects::nonNull).toArray(FTPFile[]::new);

		// Both totals are computed before the transfer so beginTask can show them; each walk
		// changes the server's working directory.
		long cFiles = getItemCount(ftpClient, remoteFiles); // calculate the number of items
		long cBytes = getQueueBytes(ftpClient, remoteFiles); // calculate the total size of the files to be downloaded

		DecimalFormat dfFiles = new DecimalFormat("###,###");
		DecimalFormat dfBytes = new DecimalFormat("###,##0.00");

		Errorftp = new ArrayList<FTPFile>(); // Create list for incomplete Downloads

		try {
			// Total work is the byte count, capped at the int range; for example, 5,242,880 bytes
			// is shown as "5.00MB".
			monitor.beginTask(
					"Downloading " + dfFiles.format(cFiles) + " files ["
							+ dfBytes.format(cBytes / ((float) 1024 * 1024)) + "MB]", (int) Math.min(cBytes, Integer.MAX_VALUE));

			ftpClient.setBufferSize(1448);

			// Caches the directory last switched to, so consecutive entries sharing a parent skip
			// the changeWorkingDirectory call.
			String lastWD = "";

			for (int i = 0; i < remoteFiles.length; i++) {

				monitor.subTask("Downloading (" + dfFiles.format(i + 1) + "/" + dfFiles.format(cFiles) + "): "
						+ remoteFiles[i].getName());

				if (!lastWD.equals(remoteFilesPerParent.get(remoteFiles[i]))) { //if parent file not equal to last working directory
					try {
					
						ftpClient.changeWorkingDirectory(remoteFilesPerParent.get(remoteFiles[i])); //change working directory to the parent
					} catch (IOException e) {
						// On failure the entry is recorded in Errorftp and skipped, and lastWD
						// keeps its previous value.
						e.printStackTrace();
						Errorftp.add(remoteFiles[i]);
						continue;
					}
					lastWD = remoteFilesPerParent.get(remoteFiles[i]);  // set last working directory
				}

				// Cancellation is checked once per top-level entry, after the directory change and
				// before its transfer.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				try {

					if (remoteFiles[i].isDirectory()) {  // if ftp file is a folder
						
						FTPManager.downloadFolder2(ftpClient, localFolder, remoteFiles[i], monitor); // call function to download the folder
					} else if (remoteFiles[i].isFile()) { // If FTP file is a file

						FTPManager.downloadFile2(ftpClient, localFolder, remoteFiles[i], cBytes, monitor); // call function to download the file
					} else if (remoteFiles[i].isSymbolicLink()) { // If FTP file is a symbolic link

						// Symbolic links are downloaded through their link target rather than the
						// listing entry.
						FTPManager.downloadFile2(ftpClient, localFolder, remoteFiles[i].getLink(), cBytes, monitor);
					} else {

						// Entries that are neither directory, file nor link are only recorded,
						// never downloaded.
						Errorftp.add(remoteFiles[i]);

					}

				} catch (FileNotFoundException e) {
					Errorftp.add(remoteFiles[i]);
				} catch (IOException e) {
					Errorftp.add(remoteFiles[i]);
				}

			}

		} finally {
			monitor.done();

		}

		return Status.OK_STATUS;
	}

	/**
	 * Count number of items to be downloaded
	 */

	public int getItemCount(FTPClient ftpClient, FTPFile[] remoteFiles) {

		int itemCount = 0;

		// store last working directory
		String lastWD = "";

		// An entry whose directory change or listing throws adds nothing, and the loop moves on.
		for (FTPFile ftpFile : remoteFiles) {

			try {

				if (!lastWD.equals(remoteFilesPerParent.get(ftpFile))) {

					ftpClient.changeWorkingDirectory(remoteFilesPerParent.get(ftpFile));

					lastWD = remoteFilesPerParent.get(ftpFile);
				}

				itemCount += getItemCount(ftpClient, ftpFile); // count this entry and everything below it

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return itemCount;

	}

	/**
	 * Count total file sizes (Bytes) of a download queue
	 */
	public long getQueueBytes(FTPClient ftpClient, FTPFile[] remoteFiles) {

		long countBytes = 0;

		String lastWD = "";

		for (FTPFile ftpFile : remoteFiles) {

			try {

				if (!lastWD.equals(remoteFilesPerParent.get(ftpFile))) { // if parent is not the same as lastwd

					ftpClient.changeWorkingDirectory(remoteFilesPerParent.get(ftpFile)); // set working directory to be the
																							// parent

					lastWD = remoteFilesPerParent.get(ftpFile);
				}

				countBytes += getQueueBytes(ftpClient, ftpFile); // add the total bytes for the ftp path

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return countBytes;

	}

	/**
	 * Enters the directory by name relative to the current working directory, so the caller must
	 * already be in its parent.
	 */
	public long getQueueBytes(FTPClient ftpClient, FTPFile remoteFile) throws IOException {

		long countBytes = 0;
		if (remoteFile.isDirectory()) { // if the ftp file is folder

			ftpClient.changeWorkingDirectory(remoteFile.getName()); // set working directory to the remote folder

			FTPFile[] listFiles = ftpClient.listFiles(); // list the files directly under the folder

			for (FTPFile child : listFiles) {
				countBytes += getQueueBytes(ftpClient, child);
			}

			// Going back up leaves the caller's working directory as it was, so sibling names
			// still resolve.
			ftpClient.changeToParentDirectory();

		} else {
			countBytes += remoteFile.getSize(); // if file is just a file
		}

		return countBytes;
	}

	/**
	 * Count the given entry and, for a directory, every entry below it
	 */
	public int getItemCount(FTPClient ftpClient, FTPFile remoteFile) throws IOException {
		int itemCount = 0;
		if (remoteFile.isDirectory()) {

			// A directory counts as one item plus everything below it; a folder holding two files
			// counts 3.
			itemCount++;

			ftpClient.changeWorkingDirectory(remoteFile.getName());

			FTPFile[] listFiles = ftpClient.listFiles();

			for (FTPFile child : listFiles) {
				itemCount += getItemCount(ftpClient, child);
			}

			ftpClient.changeToParentDirectory();

		} else {
			itemCount++;
		}

		return itemCount;

	}

	/**
	 * Null until run has reached the download phase.
	 */
	public ArrayList<FTPFile> getErrorFTP() {
		return Errorftp;
	}
}
