// Runs the FTP jobs as a host plug-in would: starts Apache FtpServer on loopback with one user,
// uploads the files and folders given into "/", then downloads them back into OUT_FOLDER.
// java -cp 'target/classes:target/dependency/*' example/FtpExample.java OUT_FOLDER FILE_OR_FOLDER...

import com.calvetro.servercommons.jobs.ftp.FTPDownloadRunnable;
import com.calvetro.servercommons.jobs.ftp.FTPUploadRunnable;
import com.calvetro.users.UserManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.ProgressProvider;

/**
 * Wires a loopback FTP server, a console progress reporter and the two jobs together; the first
 * argument is the output folder and the rest are local paths.
 */
public class FtpExample {

	public static void main(String[] args) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the listener reports the real one once the
		// server has started.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("demo");
		// A fresh temporary folder becomes the user's home, which the server shows as "/", so
		// uploads never land in a fixed place.
		user.setHomeDirectory(Files.createTempDirectory("ftp-home").toString());
		// Without WritePermission the user could only read, so the upload's stores and folder
		// creation would be refused.
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		// Built only after start, because the listener's port is known only then.
		UserManager account = new UserManager("127.0.0.1", listener.getPort(), "demo", "demo");

		// Installed before any job is scheduled, so each job's monitor prints its task name with
		// the job's name and its subtasks indented; every other monitor call does nothing, as in
		// NullProgressMonitor.
		Job.getJobManager().setProgressProvider(new ProgressProvider() {
			@Override
			public IProgressMonitor createMonitor(Job job) {
				return new NullProgressMonitor() {
					@Override
					public void beginTask(String name, int totalWork) {
						System.out.println(job.getName() + ": " + name);
					}

					@Override
					public void subTask(String name) {
						System.out.println("  " + name);
					}
				};
			}
		});

		// With only the output folder given, this array is empty.
		String[] local = Arrays.copyOfRange(args, 1, args.length);
		FTPUploadRunnable upload = new FTPUploadRunnable(local, "/");
		upload.setUserManager(account);
		upload.schedule();
		// Join blocks until the upload ends, so the download below finds the files on the server.
		upload.join();
		System.out.println("Upload: " + upload.getResult());

		List<String> remote = new ArrayList<String>();
		for (String path : local) {
			// Each upload lands under "/" by its last name, so "data/run1" is fetched back as
			// "/run1".
			remote.add("/" + new File(path).getName());
		}
		// Made first because the jobs test shows that a download into a folder that does not exist
		// lands in the job's error list.
		new File(args[0]).mkdirs();
		FTPDownloadRunnable download = new FTPDownloadRunnable(remote, args[0]);
		download.setUserManager(account);
		download.schedule();
		download.join();
		System.out.println("Download: " + download.getResult());
		server.stop();
	}
}
