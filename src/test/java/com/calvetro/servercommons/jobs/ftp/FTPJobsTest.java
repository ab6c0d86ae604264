/*
 * Starts Apache FtpServer on loopback with one user whose home is a temporary folder, then runs
 * the upload and download jobs against it and checks the results directly in that home and in
 * local folders. Each test runs its job to the end through schedule before asserting. The server
 * and home are shared by all tests, so files one test writes stay for the others; each test uses
 * its own names.
 */
package com.calvetro.servercommons.jobs.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvetro.users.UserManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.file.PathUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Schedules the jobs against Apache FtpServer on loopback, over a temporary home folder.
 */
public class FTPJobsTest {

	/**
	 * One folder for the whole class, removed after the last test, holds the server home and every
	 * test's local files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static FtpServer server;
	private static File home;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		home = tmp.newFolder("home");
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 picks a free port, read back from the listener after start.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Lets the user store files and make folders; uploads need this.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
		port = listener.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static File write(File file, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes each file's content repeatable, and files of different sizes
		// differ.
		new Random(size).nextBytes(bytes);
		FileUtils.writeByteArrayToFile(file, bytes);
		return file;
	}

	/**
	 * Join blocks until the job ends, so the asserts see finished transfers and getResult returns
	 * the job's final status.
	 */
	private static IStatus schedule(Job job) throws InterruptedException {
		job.schedule();
		job.join();
		return job.getResult();
	}

	@Test
	public void uploadSendsFoldersAndFilesAndSkipsMissingPaths() throws Exception {
		File local = tmp.newFolder("upload");
		File folder = new File(local, "folder");
		write(new File(folder, "a.bin"), 2000);
		// writeByteArrayToFile creates the parent folders, so folder/sub comes into being here.
		write(new File(folder, "sub/b.bin"), 70000);
		File single = write(new File(local, "single.bin"), 3000);
		// The remote target folder is made directly in the home, so "/up" exists before the
		// upload.
		new File(home, "up").mkdir();
		FTPUploadRunnable job = new FTPUploadRunnable(
				new String[] { folder.getPath(), new File(local, "missing").getPath(), single.getPath() }, "/up");
		job.setUserManager(new UserManager("127.0.0.1", port, "user", "secret"));
		assertTrue(schedule(job).isOK());
		// Compares the whole tree, so sub/b.bin must arrive as well as a.bin.
		assertTrue(PathUtils.directoryContentEquals(folder.toPath(), new File(home, "up/folder").toPath()));
		assertTrue(FileUtils.contentEquals(single, new File(home, "up/single.bin")));
	}

	@Test
	public void downloadSkipsMissingPathsAndChangesToEachParent() throws Exception {
		File a = write(new File(home, "a.txt"), 100);
		File folder = new File(home, "d");
		write(new File(folder, "x.bin"), 4000);
		write(new File(folder, "sub/y.bin"), 60000);
		File b = write(new File(home, "docs/b.txt"), 200);
		File out = tmp.newFolder("download");
		// Mixes a file at the root, a path that does not exist, a folder and a file in a
		// subfolder. The last one lands directly in out as b.txt, because only its name is kept.
		FTPDownloadRunnable job = new FTPDownloadRunnable(Arrays.asList("/a.txt", "/missing", "/d", "/docs/b.txt"),
				out.getPath());
		job.setUserManager(new UserManager("127.0.0.1", port, "user", "secret"));
		assertTrue(schedule(job).isOK());
		assertTrue(FileUtils.contentEquals(a, new File(out, "a.txt")));
		assertTrue(PathUtils.directoryContentEquals(folder.toPath(), new File(out, "d").toPath()));
		assertTrue(FileUtils.contentEquals(b, new File(out, "b.txt")));
	}

	@Test
	public void failedTransfersAreRecordedInTheErrorLists() throws Exception {
		File folder = write(new File(tmp.newFolder("clash"), "folder/c.bin"), 500).getParentFile();
		// A plain file named "folder" already sits at /clash/folder, so uploading the local folder
		// of that name cannot succeed and the folder ends up in getErrorFiles.
		write(new File(home, "clash/folder"), 10);
		FTPUploadRunnable upload = new FTPUploadRunnable(new String[] { folder.getPath() }, "/clash");
		upload.setUserManager(new UserManager("127.0.0.1", port, "user", "secret"));
		schedule(upload);
		assertEquals(Arrays.asList(folder), upload.getErrorFiles());
		write(new File(home, "e.txt"), 10);
		FTPDownloadRunnable download = new FTPDownloadRunnable(Arrays.asList("/e.txt"),
				new File(tmp.getRoot(), "none").getPath());
		download.setUserManager(new UserManager("127.0.0.1", port, "user", "secret"));
		schedule(download);
		assertEquals("e.txt", download.getErrorFTP().get(0).getName());
	}

	@Test
	public void wrongPasswordEndsBothJobsInError() throws Exception {
		UserManager wrong = new UserManager("127.0.0.1", port, "user", "wrong");
		// Even with nothing to upload, the job ends in error, since the failed login comes first.
		FTPUploadRunnable upload = new FTPUploadRunnable(new String[0], "/");
		upload.setUserManager(wrong);
		FTPDownloadRunnable download = new FTPDownloadRunnable(Arrays.asList("/a.txt"), tmp.getRoot().getPath());
		download.setUserManager(wrong);
		for (Job job : new Job[] { upload, download }) {
			IStatus status = schedule(job);
			assertEquals(IStatus.ERROR, status.getSeverity());
			// Both jobs give the same message when login fails.
			assertEquals("Can not establish FTP connection", status.getMessage());
		}
	}
}
