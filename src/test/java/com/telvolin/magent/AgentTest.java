/*
 * Starts the whole agent once through Magent.main against an MmsGatewayStub, inserts rows into the
 * source table and waits for result lines in the logs. Methods run in name order and share the
 * static gateway and database: test3 stops and restarts the gateway on the same port, and test4
 * restarts it with a wrong password before restoring the right one.
 */
package com.telvolin.magent;

import static com.telvolin.magent.TestSupport.await;
import static org.junit.Assert.assertTrue;

import com.telvolin.magent.config.MagentConfig;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import mmsgateway.MmsGatewayStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent started by Magent.main with the sample configuration, against the gateway stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {
	private static Connection db;
	private static MmsGatewayStub gateway;
	private static int port;
	private static String config;
	private static File image;

	@BeforeClass
	public static void startAgent() throws Exception {
		db = TestSupport.db();
		// Port 0 lets the stub choose a free port; start returns it, and restartGateway binds the
		// same port so the configured address stays valid.
		gateway = new MmsGatewayStub("127.0.0.1", 0, "magent", "magent123", 1000);
		port = gateway.start();
		config = TestSupport.config("");
		// This extra task lacks the required mms-gate member, so Magent logs it as invalid instead
		// of starting it, which test1 checks.
		File tasks = TestSupport.tasks(port, "<task class=\"com.telvolin.magent.task.MmsReportReceiveTask\"><desc>no-gate</desc>"
				+ "<server-error-wait-interval>1000</server-error-wait-interval>"
				+ "<auth-error-wait-interval>1000</auth-error-wait-interval></task>");
		image = File.createTempFile("photo", ".jpg");
		Files.write(image.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, (byte) 0xff, (byte) 0xd9 });
		// main returns once the task threads are started, so the tests run while the agent keeps
		// working in the background.
		Magent.main(new String[] { config, tasks.getPath() });
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/** Puts a ready row into the source table, with an image part when withImage. */
	private static void insert(String key, boolean withImage) throws Exception {
		if (withImage) {
			try (PreparedStatement part = db.prepareStatement("INSERT INTO MMS_CONTENTS VALUES(?, 1, 1, 'photo.jpg', ?, 0)")) {
				part.setString(1, key);
				part.setString(2, image.getPath());
				part.executeUpdate();
			}
		}
		try (PreparedStatement row = db.prepareStatement("INSERT INTO MMS_MSG(TRAN_PR, TRAN_PHONE, TRAN_CALLBACK, TRAN_SUBJECT, TRAN_MSG)"
				+ " VALUES(?, '01012345678', '02-123-4567', 'subject', ?)")) {
			row.setString(1, key);
			row.setString(2, "message of " + key + "\r\nsecond line");
			row.executeUpdate();
		}
	}

	private static void restartGateway(String password) throws Exception {
		gateway.stop();
		gateway = new MmsGatewayStub("127.0.0.1", port, "magent", password, 1000);
		// the port is free once the old accept thread has let go of it
		for (int tries = 1; ; tries++) {
			try {
				gateway.start();
				return;
			} catch (BindException be) {
				// Gives up after 50 tries, roughly five seconds at 100 ms apart.
				if (tries == 50) throw be;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void test1_startsEveryValidTask() throws Exception {
		for (String task : new String[] { "mms-source-scan", "mms-send", "mms-report", "mms-log-migration" }) {
			await("task started: " + task);
		}
		await("task not started: no-gate, required member mms-gate is not set");
		assertTrue(!TestSupport.logged("task started: no-gate"));
	}

	@Test
	public void test2_sendsAndReceivesReportsInEachForm() throws Exception {
		// For each form, one text message and one image message must each get a send ack and a
		// delivery report. MMSAdapter.send reads mms.encryptType on every call, so each change
		// applies to the next message.
		for (String form : new String[] { "false", "aes_base64", "aes_crypt" }) {
			TestSupport.config("mms.encryptType=" + form);
			insert(form + "-text", false);
			insert(form + "-image", true);
			for (String key : new String[] { form + "-text", form + "-image" }) {
				await("MSG key=" + key + " status=2 code=100");
				await("REPORT key=" + key + " code=1000");
			}
		}
		// Reloads the original properties file so later tests run with the starting settings.
		MagentConfig.load(config);
	}

	@Test
	public void test3_gatewayDownGivesForcedReportAndRestartIsSurvived() throws Exception {
		gateway.stop();
		// The three inserts are committed together so they become visible at once.
		db.setAutoCommit(false);
		for (int i = 1; i <= 3; i++) {
			insert("down" + i, false);
		}
		db.commit();
		db.setAutoCommit(true);
		await("code=9001");
		// first is taken at the first forced report, so the check below measures the time until
		// the last one.
		long first = System.currentTimeMillis();
		for (int i = 1; i <= 3; i++) {
			await("REPORT key=down" + i + " code=9001");
		}
		// a server error after another waits server-error-wait-interval (2000 ms) before its report
		assertTrue(System.currentTimeMillis() - first >= 1500);
		restartGateway("magent123");
		insert("back", false);
		await("MSG key=back status=2 code=100");
		await("REPORT key=back code=1000");
	}

	@Test
	public void test4_refusedLoginSuspendsSendingUntilAccepted() throws Exception {
		// The restarted stub expects another password, so the agent's login is refused and the
		// mms-send task is expected to be logged as suspended. The next restart with the right
		// password lets the accepted row through.
		restartGateway("another");
		insert("refused", false);
		await("task suspended after a refused login: mms-send");
		restartGateway("magent123");
		insert("accepted", false);
		await("MSG key=accepted status=2 code=100");
		await("REPORT key=accepted code=1000");
	}
}
