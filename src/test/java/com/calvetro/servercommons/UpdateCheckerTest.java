/*
 * Starts stubs/UpdateServer.java as a separate Java process on a free port, with 2.1.13 as the
 * newest version, and routes HTTP through it as a proxy. The tests then check
 * UpdateChecker.do_ckeck's printed text and TaskChecker's answer against it.
 */
package com.calvetro.servercommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the update server stand-in in stubs/, whose newest version is 2.1.13.
 */
public class UpdateCheckerTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 yields a free port number, and the socket is closed so the child process
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				String.valueOf(port), "2.1.13").redirectErrorStream(true).start();
		// The child prints one line once it listens, so waiting for that line keeps the tests from
		// running before it is ready.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// With the proxy set, HTTP requests, the update URL's included, go to the child whatever
		// host they name.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void doCheckPrintsThatNoUpdateIsOut() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The printed text is captured here and System.out is put back in the finally block, even
		// if the check throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			UpdateChecker.do_ckeck("SeqAnnotation", "2.1.13");
		} finally {
			System.setOut(out);
		}
		assertEquals("No hay actualizaci\u00f3n", printed.toString(StandardCharsets.UTF_8).trim());
	}

	@Test
	public void taskCheckerTellsOfNewerVersion() throws Exception {
		TaskChecker task = new TaskChecker("SeqAnnotation", "2.1.9");
		task.call();
		assertTrue(task.updateAvailable());
		// Versions are compared part by part as numbers: 9 is less than 13, so 2.1.9 is older and
		// the answer names 2.1.13.
		assertTrue(task.getMessage(), task.getMessage().contains("2.1.13"));
	}
}
