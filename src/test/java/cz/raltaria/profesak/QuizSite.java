/*
 * Runs the quiz site server as a separate JVM on port 443. It is given a fresh temporary data
 * directory and the keystore path and password from system properties. A daemon thread echoes its
 * merged output, marks it up on the start line and collects request lines into requests. The
 * constructor blocks until that start line appears, failing after 60 seconds. Files the server
 * stored are read back with read, and close ends the process.
 */
package cz.raltaria.profesak;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the quiz site's stand-in (stubs/QuizSiteServer.java) as a separate process on
 * 127.0.0.1:443, with the certificate the build makes (pom.xml, quizsite.dir).
 */
public class QuizSite implements AutoCloseable {

	/**
	 * A new temporary directory per instance, passed to the server as its storage, so each
	 * instance begins without earlier tests' data.
	 */
	public final File dataDir;
	/** The request lines the stand-in logged ("POST /_ext_login.php [n chars]"), from any app that reached it. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final Process process;
	private volatile boolean up;

	public QuizSite() throws IOException, InterruptedException {
		String dir = System.getProperty("quizsite.dir");
		dataDir = Files.createTempDirectory("quizsite").toFile();
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/QuizSiteServer.java", dataDir.getPath(), "443", dir + "/server.p12",
				System.getProperty("quizsite.password")).redirectErrorStream(true).start();
		// Released either by the start line or by the end of output; up tells the two apart, so a
		// process that exits without starting fails at once instead of waiting 60 seconds.
		CountDownLatch started = new CountDownLatch(1);
		Thread output = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					System.out.println("[quiz site] " + line);
					if (line.startsWith("QuizSiteServer on")) {
						up = true;
						started.countDown();
					}
					// Only lines beginning with GET / or POST / are kept; the list is
					// copy-on-write because this thread adds to it while a test thread iterates
					// over it.
					if (line.startsWith("GET /") || line.startsWith("POST /")) requests.add(line);
				}
			} catch (IOException ignored) {
			}
			// End of stream, whether the process exited or the read failed, also releases the
			// latch.
			started.countDown();
		});
		// Daemon, so the reader thread never keeps the test JVM alive after the tests end.
		output.setDaemon(true);
		output.start();
		// The process is closed before throwing so a half-started server does not keep holding the
		// port.
		if (!started.await(60, TimeUnit.SECONDS) || !up) {
			close();
			throw new IllegalStateException("the quiz site's stand-in did not start (is port 443 taken?)");
		}
	}

	public String read(String name) throws IOException {
		File file = new File(dataDir, name);
		// A file the server has not written reads as an empty string, so callers can test it with
		// contains or equality without checking existence.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	@Override
	public void close() {
		// Waits up to 10 seconds after destroy so the port is free again for the next test's
		// server; an interrupt only cuts the wait short.
		process.destroy();
		try {
			process.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
		}
	}
}
