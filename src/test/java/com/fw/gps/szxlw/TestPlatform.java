package com.fw.gps.szxlw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the platform stand-in (stubs/platform/platform.py) on the port that the
 * server_url resource names, over a data file that the test gives, and waits on the main looper.
 */
public class TestPlatform {

	/**
	 * Must match the port in the server_url resource.
	 */
	public static final int PORT = 8765;

	private final Process process;
	public final File dataFile;

	private TestPlatform(String json) throws Exception {
		File dir = Files.createTempDirectory("platform").toFile();
		// An empty files directory is created beside the data file, for the script.
		new File(dir, "files").mkdir();
		dataFile = new File(dir, "data.json");
		Files.write(dataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder("python3", "stubs/platform/platform.py", String.valueOf(PORT), dataFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "platform.log")).start();
		// Tries to connect up to 100 times, 50 ms apart (about 5 s), until the script accepts
		// connections.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// fail throws, so the test ends here with the process already stopped.
		process.destroy();
		fail("platform stand-in did not start");
	}

	public static TestPlatform start(String json) throws Exception {
		return new TestPlatform(json);
	}

	/** The data file as the stand-in left it. */
	public String data() throws Exception {
		return new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
	}

	public void stop() throws Exception {
		process.destroy();
		// Waiting for the process to exit frees the port for the next test.
		process.waitFor();
	}

	/** Runs the main looper until cond holds (the replies of WebService arrive there), or fails after 10 s. */
	public static void waitFor(BooleanSupplier cond) throws Exception {
		// Up to 500 rounds of 20 ms each, so about 10 s plus the idle time.
		for (int i = 0; i < 500; i++) {
			// Idles first so that replies posted to the main looper run before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
