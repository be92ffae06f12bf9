package com.telvolin.magent;

import static org.junit.Assert.fail;

import com.telvolin.magent.config.MagentConfig;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.tools.RunScript;

/**
 * The sample configuration of conf/ pointed at an in-memory database, and the log lines seen.
 */
public final class TestSupport {
	public static final String DB_URL = "jdbc:h2:mem:magent;DB_CLOSE_DELAY=-1";
	private static final List<String> LOG = new CopyOnWriteArrayList<String>();

	static {
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				LOG.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	private TestSupport() {
	}

	/** Loads conf/magent.properties followed by the extra lines, and returns the file's path. */
	public static String config(String extra) throws Exception {
		Path file = Files.createTempFile("magent", ".properties");
		Files.writeString(file, Files.readString(Path.of("conf/magent.properties")) + "\n" + extra + "\n");
		MagentConfig.load(file.toString());
		return file.toString();
	}

	/** conf/magent-tasks.xml on the in-memory database and the gateway port, plus extra tasks. */
	public static File tasks(int port, String extraTasks) throws Exception {
		Path file = Files.createTempFile("magent-tasks", ".xml");
		Files.writeString(file, Files.readString(Path.of("conf/magent-tasks.xml"))
				.replace("jdbc:h2:./data/magent;AUTO_SERVER=TRUE", DB_URL)
				.replace("<port>9100</port>", "<port>" + port + "</port>")
				.replace("<interval>60000</interval>", "<interval>3600000</interval>")
				.replace("</broker>", extraTasks + "</broker>"));
		return file.toFile();
	}

	/** A connection to the in-memory database, with conf/schema.sql applied. */
	public static Connection db() throws Exception {
		Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
		try (FileReader schema = new FileReader("conf/schema.sql")) {
			RunScript.execute(conn, schema);
		}
		return conn;
	}

	public static boolean logged(String text) {
		for (String line : LOG) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Waits up to 40 s for a log line holding text. */
	public static void await(String text) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			if (logged(text)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no log line with: " + text);
	}
}
