package com.calvetro.commons.model;

import com.calvetro.users.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * FTP transfers of the upload and download jobs. Remote paths are handled as the jobs handle them,
 * with java.io.File.
 */
public class FTPManager {

	/**
	 * A client connected and logged in with the user's account, in binary and passive mode.
	 */
	public static FTPClient getActiveFTPClient(UserManager userManager) throws IOException {
		FTPClient ftpClient = new FTPClient();
		ftpClient.connect(userManager.getHost(), userManager.getPort());
		if (!ftpClient.login(userManager.getUserName(), userManager.getPassword())) {
			ftpClient.disconnect();
			throw new IOException("FTP login failed for " + userManager.getUserName());
		}
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		ftpClient.enterLocalPassiveMode();
		return ftpClient;
	}

	/**
	 * The entry of the remote path in the listing of its parent.
	 */
	public static FTPFile getFtpFile(FTPClient ftpClient, String path) throws IOException {
		File file = FileUtils.getFile(path);
		for (FTPFile ftpFile : ftpClient.listFiles(file.getParent())) {
			if (ftpFile.getName().equals(file.getName())) {
				return ftpFile;
			}
		}
		throw new FileNotFoundException(path);
	}

	/**
	 * Downloads a file of the current working directory into localFolder.
	 */
	public static void downloadFile2(FTPClient ftpClient, String localFolder, FTPFile file, long totalBytes,
			IProgressMonitor monitor) throws IOException {
		downloadFile2(ftpClient, localFolder, file.getName(), totalBytes, monitor);
	}

	/**
	 * Downloads the remote path into localFolder under its own name.
	 */
	public static void downloadFile2(FTPClient ftpClient, String localFolder, String remotePath, long totalBytes,
			IProgressMonitor monitor) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(localFolder, FileUtils.getFile(remotePath).getName()))) {
			if (!reportTo(ftpClient, monitor).retrieveFile(remotePath, out)) {
				throw new IOException("Can not download " + remotePath + ": " + ftpClient.getReplyString());
			}
		}
	}

	/**
	 * Downloads a folder of the current working directory, with all below it, into localFolder, and
	 * comes back to the working directory it started in.
	 */
	public static void downloadFolder2(FTPClient ftpClient, String localFolder, FTPFile folder,
			IProgressMonitor monitor) throws IOException {
		File local = new File(localFolder, folder.getName());
		local.mkdirs();
		if (!ftpClient.changeWorkingDirectory(folder.getName())) {
			throw new FileNotFoundException(folder.getName());
		}
		try {
			for (FTPFile child : ftpClient.listFiles()) {
				if (child.isDirectory()) {
					downloadFolder2(ftpClient, local.getPath(), child, monitor);
				} else {
					downloadFile2(ftpClient, local.getPath(), child, 0, monitor);
				}
			}
		} finally {
			ftpClient.changeToParentDirectory();
		}
	}

	public static void uploadFile2(FTPClient ftpClient, File file, IProgressMonitor monitor, String remoteFolder)
			throws IOException {
		String remotePath = new File(remoteFolder, file.getName()).getPath();
		try (InputStream in = new FileInputStream(file)) {
			if (!reportTo(ftpClient, monitor).storeFile(remotePath, in)) {
				throw new IOException("Can not upload " + remotePath + ": " + ftpClient.getReplyString());
			}
		}
	}

	/**
	 * Makes remoteFolder/<folder's name> and uploads everything below the folder into it.
	 */
	public static void uploadFolder2(FTPClient ftpClient, File folder, IProgressMonitor monitor, String remoteFolder)
			throws IOException {
		String remotePath = new File(remoteFolder, folder.getName()).getPath();
		ftpClient.makeDirectory(remotePath);
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				uploadFolder2(ftpClient, file, monitor, remotePath);
			} else {
				uploadFile2(ftpClient, file, monitor, remotePath);
			}
		}
	}

	/**
	 * Has the client's transfers report their bytes to the monitor as they pass.
	 */
	private static FTPClient reportTo(FTPClient ftpClient, IProgressMonitor monitor) {
		ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
			@Override
			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				monitor.worked(bytesTransferred);
			}
		});
		return ftpClient;
	}
}
