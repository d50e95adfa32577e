package com.ls.pf.base.platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The assembled platform (target/platform) started as the README starts it: a child JVM running
 * jetty-runner on a free localhost port, with the Equinox console on its standard input.
 */
public class Platform {
	private final Process process;
	private final OutputStream console;
	private final File log;
	private final int port;

	public Platform() throws Exception {
		// This is JVM-wide, so the session cookie is kept across get calls and across tests.
		CookieHandler.setDefault(new CookieManager());
		// Port 0 picks a free port. The socket is closed again so the child can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File base = new File(System.getProperty("basedir", "."));
		// to a file: the JDK closes a child's output pipe under a reader when the child exits
		log = new File(base, "target/platform-" + port + ".log");
		// Relative paths such as target/jetty-runner.jar resolve against base. Jetty's log goes to
		// stderr, which is merged into the log file.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.StdErrLog", "-jar", "target/jetty-runner.jar",
				"--host", "127.0.0.1", "--port", String.valueOf(port), "target/platform").directory(base).redirectErrorStream(true)
				.redirectOutput(log).start();
		console = process.getOutputStream();
		// This waits up to two minutes in two 60-second rounds, and the second round runs only if
		// the first did not see 200. On failure the child is stopped and its output is put in the
		// message.
		if (awaitStatus("/hello/greet", 200) != 200 && awaitStatus("/hello/greet", 200) != 200) {
			stop();
			throw new IllegalStateException("the platform did not start:\n" + output());
		}
	}

	/** one HTTP exchange; cookies (the session) are kept between calls */
	public static class Response {
		public int status;
		public Map<String, List<String>> headers;
		public String body;
	}

	public Response get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		Response response = new Response();
		response.status = connection.getResponseCode();
		// HttpURLConnection lists a repeated header's values last first
		response.headers = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			List<String> values = new ArrayList<String>(header.getValue());
			Collections.reverse(values);
			response.headers.put(header.getKey(), values);
		}
		// Statuses of 400 and up carry their body on the error stream.
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The "\A" delimiter makes the whole stream one token, and an empty body gives "".
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			response.body = scanner.hasNext() ? scanner.next() : "";
		}
		return response;
	}

	public String body(String path) throws IOException {
		return get(path).body;
	}

	/**
	 * An I/O failure, such as nothing listening yet, gives -1 so awaitStatus keeps polling.
	 */
	public int status(String path) {
		try {
			return get(path).status;
		} catch (IOException e) {
			return -1;
		}
	}

	/** the path's status once it is the expected one, or after a minute (modules start in the background) */
	public int awaitStatus(String path, int expected) throws InterruptedException {
		int status = status(path);
		// The path is polled every 200 ms. On timeout the last status seen is returned.
		for (long deadline = System.currentTimeMillis() + 60000; status != expected && System.currentTimeMillis() < deadline; status = status(path)) {
			Thread.sleep(200);
		}
		return status;
	}

	/** types a console command and returns what it printed before the next prompt */
	public synchronized String console(String command) throws Exception {
		// Only output written after this mark counts. On a 60-second timeout, whatever arrived is
		// returned without the prompt. Synchronized so two commands' output cannot interleave.
		int mark = output().length();
		console.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
		long deadline = System.currentTimeMillis() + 60000;
		while (output().indexOf("osgi>", mark) < 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return output().substring(mark);
	}

	public String output() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * stops the webapp as a terminal's Ctrl+C does (SIGTERM, the console still open: Process.destroy()
	 * would also close its input, and Equinox's console then ends before the framework is stopped),
	 * and returns all the platform printed
	 */
	public String stop() throws Exception {
		process.toHandle().destroy();
		// Waiting for exit makes the log complete before it is read.
		process.waitFor();
		return output();
	}
}
