/*
 * Runs an update check for a named application version on a background thread and waits up to
 * thirty seconds for it. It then shows a dialog with the task's message or prints a notice.
 * Interruption, task failure and timeout only print stack traces.
 */
package com.calvetro.servercommons;

import com.calvetro.utils.WorkspaceUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UpdateChecker {
	public static final String UPDATE_URL = "http://updates.example/gpro/update_check.php?";

	public static void main(String args[]) {

		do_ckeck("SeqAnnotation", "2.1.13");

	}

	public static void do_ckeck(String appName, String appVersion) {
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		TaskChecker task = new TaskChecker(appName, appVersion);
		Future<String> future = executor.submit(task);
		// Shutdown only refuses new work; the submitted check keeps running.
		executor.shutdown();
		try {
			// The returned string is ignored; the outcome is read from the task object afterwards.
			future.get(30, TimeUnit.SECONDS);
			if (task.updateAvailable()) {
				UpdateMessageDialog dialog = new UpdateMessageDialog(WorkspaceUtils.getShell(), task.getMessage());
				dialog.open();

			}
			else
			{
				System.out.println("No hay actualizaci\u00f3n");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
	}
}
