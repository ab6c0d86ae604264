package com.calvetro.servercommons;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Asks the update server whether a newer version of the app is out; its answer is the message to
 * show, and an empty answer means there is none.
 */
public class TaskChecker implements Callable<String> {

	private String appName;
	private String appVersion;
	private String message = "";

	public TaskChecker(String appName, String appVersion) {
		this.appName = appName;
		this.appVersion = appVersion;
	}

	@Override
	public String call() throws Exception {
		URL url = new URL(UpdateChecker.UPDATE_URL + "app=" + URLEncoder.encode(appName, StandardCharsets.UTF_8)
				+ "&version=" + URLEncoder.encode(appVersion, StandardCharsets.UTF_8));
		// Bounded like do_ckeck's wait, so a server that never answers leaves no thread behind.
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream()) {
			message = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		return message;
	}

	public boolean updateAvailable() {
		return !message.isEmpty();
	}

	public String getMessage() {
		return message;
	}
}
