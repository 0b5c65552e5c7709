/*
 * Tests run the Loader class in a separate JVM, with user.home set to a temporary folder and its
 * win download link pointed at a local HttpServer. launch starts both the server and the process,
 * client builds the executable jar the server hands out, and assertClientStarted waits for the
 * file that jar's Client writes. Each test must call launch before it ends, because stop uses the
 * server and launcher fields that launch sets.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the launcher as players do, against a server on 127.0.0.1 that serves the stand-in client jar.
public class LoaderTest {
	/**
	 * Sent as Last-Modified and compared with the jar's lastModified; it is a whole second (it
	 * ends in 000), so it survives the second-precision RFC 1123 header exactly.
	 */
	static final long SERVED_TIME = 1700000000000L;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	Process launcher;

	@After
	public void stop() {
		// A forced kill is needed because the failed-update test leaves the launcher blocked and
		// still running.
		launcher.destroyForcibly();
		server.stop(0);
	}

	byte[] client() throws Exception {
		File classes = tmp.newFolder(), jar = new File(classes, "client.jar");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "stubs/Client.java"));
		// The "cfe" options write Client as the jar's entry point; the jar tool's return code is
		// not checked.
		java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", jar.getPath(), "Client", "-C", classes.getPath(), "Client.class");
		return Files.readAllBytes(jar.toPath());
	}

	// serves body with SERVED_TIME, or 404 when body is null; returns the launcher's output file
	File launch(Path home, byte[] body) throws Exception {
		// Port 0 takes any free port, which launch then reads back to build the download link.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(SERVED_TIME).atZone(ZoneOffset.UTC)));
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		File out = tmp.newFile();
		launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
				"-Dloader.link.win=http://127.0.0.1:" + server.getAddress().getPort() + "/Nebula.jar", "-cp", "target/classes", "Loader")
				.redirectErrorStream(true).redirectOutput(out).start();
		return out;
	}

	static void assertClientStarted(Path home) throws Exception {
		Path started = home.resolve("started");
		// Polls for about 10 seconds (100 tries at 100 ms); if the file never appears, readString
		// throws.
		for(int i = 0; i < 100 && !Files.exists(started); i++)
			Thread.sleep(100);
		assertEquals("Nebula.jar", Files.readString(started));
	}

	@Test
	public void replacesStaleJarAndStartsClient() throws Exception {
		Path home = tmp.newFolder().toPath(), jar = home.resolve("Nebula.jar");
		Files.write(jar, new byte[] {1, 2, 3});
		byte[] served = client();
		launch(home, served);
		assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, launcher.exitValue());
		assertArrayEquals(served, Files.readAllBytes(jar));
		assertEquals(SERVED_TIME, jar.toFile().lastModified());
		assertClientStarted(home);
	}

	@Test
	public void keepsCurrentJar() throws Exception {
		Path home = tmp.newFolder().toPath(), jar = home.resolve("Nebula.jar");
		byte[] own = client();
		Files.write(jar, own);
		jar.toFile().setLastModified(SERVED_TIME);
		// The served body is as long as the jar but all zero bytes, so an unchanged jar shows that
		// no download replaced it.
		File out = launch(home, new byte[own.length]);
		assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, launcher.exitValue());
		assertTrue(Files.readString(out.toPath()).contains("Nebula is already up to date."));
		assertArrayEquals(own, Files.readAllBytes(jar));
		assertClientStarted(home);
	}

	@Test
	public void failedUpdateWaitsOnDialog() throws Exception {
		Path home = tmp.newFolder().toPath(), jar = home.resolve("Nebula.jar");
		Files.write(jar, new byte[] {1, 2, 3});
		File out = launch(home, null);
		// Still running after 5 seconds means the launcher is waiting rather than exiting.
		assertFalse(launcher.waitFor(5, TimeUnit.SECONDS));
		assertTrue(Files.readString(out.toPath()).contains("FileNotFoundException"));
		assertFalse(Files.exists(home.resolve("started")));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(jar));
	}
}
