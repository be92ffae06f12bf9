/*
 * Runs the log migration task from the sample task config against an in-memory H2 database.
 * MMS_LOG holds one row for each of last, this and next month, and the tests check where those
 * rows end up. setUp reloads the properties and re-creates empty MMS_LOG_yyyyMM and
 * MMS_ARCHIVE_yyyyMM tables for the three months. It then builds a fresh task, whose fields or SQL
 * a test may change before calling processMain. A failed run must leave all rows in MMS_LOG with
 * MOVE_YN 'N'. The static field other is shared with runOther, which H2 calls through an alias.
 */
package com.telvolin.magent.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvolin.broker.loader.TaskConfigLoader;
import com.telvolin.magent.MtsException;
import com.telvolin.magent.TestSupport;
import com.telvolin.magent.config.ResourceTableManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/**
 * The migration task of the sample configuration, on last, this and next month's tables.
 */
public class MmsLogMigrationTaskTest {
	/**
	 * Last, this and next month as yyyy-MM, filled in by setUp. Dropping the dash gives the yyyyMM
	 * table suffix.
	 */
	private static final String[] MONTHS = new String[3];
	/**
	 * Static because runOther is static and is reached from SQL rather than through this test
	 * instance.
	 */
	private static MmsLogMigrationTask other;
	private Connection db;
	private MmsLogMigrationTask task;

	@Before
	public void setUp() throws Throwable {
		TestSupport.config("");
		// The named in-memory database outlives each connection (DB_CLOSE_DELAY=-1), so tables and
		// rows from earlier tests remain. That is why MMS_LOG is emptied and the month tables are
		// dropped before being re-created.
		db = TestSupport.db();
		Calendar month = Calendar.getInstance();
		// Start one month back. The loop's update step moves on one month per pass, so the passes
		// cover last, this and next month in that order.
		month.add(Calendar.MONTH, -1);
		try (Statement stmt = db.createStatement()) {
			stmt.executeUpdate("DELETE FROM MMS_LOG");
			for (int i = 0; i < 3; i++, month.add(Calendar.MONTH, 1)) {
				MONTHS[i] = new SimpleDateFormat("yyyy-MM").format(month.getTime());
				String suffix = MONTHS[i].replace("-", "");
				for (String table : new String[] { "MMS_LOG_" + suffix, "MMS_ARCHIVE_" + suffix }) {
					stmt.executeUpdate("DROP TABLE IF EXISTS " + table);
					// WHERE 1=0 copies MMS_LOG's columns but none of its rows.
					stmt.executeUpdate("CREATE TABLE " + table + " AS SELECT * FROM MMS_LOG WHERE 1=0");
				}
				// Each row is dated the 15th at noon of its month, away from month boundaries, and
				// gets the TRAN_PR L0, L1 or L2 by pass.
				stmt.executeUpdate("INSERT INTO MMS_LOG(TRAN_PR, TRAN_PHONE, TRAN_DATE) VALUES('L" + i + "', '010', '"
						+ MONTHS[i] + "-15 12:00:00')");
				// Asks for the mms.log.target table name at each of the three months' times before
				// the task is built.
				ResourceTableManager.getInstance().getResourceName("mms.log.target", month.getTimeInMillis(), true);
			}
		}
		task = loadTask();
	}

	private static MmsLogMigrationTask loadTask() throws Exception {
		// Keeps port 9100 and adds no tasks. The copied config points at the in-memory database
		// and stretches the interval to an hour.
		for (Object loaded : TaskConfigLoader.load(TestSupport.tasks(9100, ""))) {
			if (loaded instanceof MmsLogMigrationTask) {
				return (MmsLogMigrationTask) loaded;
			}
		}
		// The loader shown logs and drops a task whose build or validation throws, so a broken
		// config gives null here.
		return null;
	}

	/** Runs the other task once, from inside the SQL of the first. */
	public static boolean runOther() throws Throwable {
		if (other != null) {
			MmsLogMigrationTask running = other;
			// Cleared before the run starts. H2 may evaluate RUN_OTHER() once per row of the
			// UPDATE, and only the first evaluation should start the second task.
			other = null;
			running.processMain();
		}
		// Returns true so the UPDATE's WHERE clause still holds for every row.
		return true;
	}

	private int count(String table) throws Exception {
		// The name is pasted into the query, so callers may pass "TABLE WHERE ..." to count a
		// filtered set.
		try (Statement stmt = db.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private void assertMoved(String prefix) throws Exception {
		assertEquals(0, count("MMS_LOG"));
		for (String month : MONTHS) {
			assertEquals(1, count(prefix + month.replace("-", "")));
		}
	}

	@Test
	public void movesEachMonthIntoItsTable() throws Throwable {
		task.processMain();
		assertMoved("MMS_LOG_");
		assertTrue(TestSupport.logged("log migration done: GROUP, 3 rows moved"));
	}

	@Test
	public void countMismatchRollsEverythingBack() throws Throwable {
		// This copy moves no rows, so its count falls short of the rows marked. The run must raise
		// MtsException and roll back, leaving all three rows unmoved and last month's table empty.
		task.queryCopyMsgAfter = "INSERT INTO #MSG_AFTER_TARGET_TABLE# SELECT * FROM #MSG_SOURCE_TABLE# WHERE 1=0";
		try {
			task.processMain();
			fail("a copy short of the delete was committed");
		} catch (MtsException expected) {
		}
		assertEquals(3, count("MMS_LOG WHERE MOVE_YN = 'N'"));
		assertEquals(0, count("MMS_LOG_" + MONTHS[0].replace("-", "")));
	}

	@Test
	public void missingTableRollsBackAndRefreshesTheNames() throws Throwable {
		TestSupport.config("resource.table.mms.log.target=MMS_ARCHIVE_{0,date,yyyyMM}");
		try (Statement stmt = db.createStatement()) {
			stmt.executeUpdate("DROP TABLE MMS_LOG_" + MONTHS[2].replace("-", ""));
		}
		// The first run must fail on the dropped next-month table, roll back all three months
		// without throwing, and refresh its table names. The second run then takes the archive
		// pattern set above.
		task.processMain();
		assertEquals(3, count("MMS_LOG WHERE MOVE_YN = 'N'"));
		assertEquals(0, count("MMS_LOG_" + MONTHS[0].replace("-", "")));
		task.processMain();
		assertMoved("MMS_ARCHIVE_");
	}

	@Test
	public void twoTasksRunningAtOnceKeepTheirOwnTables() throws Throwable {
		TestSupport.config("resource.table.mms.old.source=MMS_OLD\nresource.table.mms.archive=MMS_ARCHIVE_{0,date,yyyyMM}");
		try (Statement stmt = db.createStatement()) {
			stmt.executeUpdate("DROP TABLE IF EXISTS MMS_OLD");
			// MMS_OLD gets a copy of this month's row (L1) only.
			stmt.executeUpdate("CREATE TABLE MMS_OLD AS SELECT * FROM MMS_LOG WHERE TRAN_PR = 'L1'");
			stmt.executeUpdate("CREATE ALIAS IF NOT EXISTS RUN_OTHER FOR 'com.telvolin.magent.task.MmsLogMigrationTaskTest.runOther'");
		}
		other = loadTask();
		other.resourceSourceMsgKey = "mms.old.source";
		other.resourceTargetMsgKey = "mms.archive";
		// Every row the first task marks calls RUN_OTHER, so the second task runs while the first
		// is still inside its own transaction. The asserts check that neither task took the
		// other's tables: the first filled the MMS_LOG_ tables, and the second moved its one row
		// into this month's archive table.
		task.queryUpdateMsg = "UPDATE #MSG_SOURCE_TABLE# SET MOVE_YN = 'Y' WHERE MOVE_YN = 'N' AND RUN_OTHER()";
		task.processMain();
		assertMoved("MMS_LOG_");
		assertEquals(0, count("MMS_OLD"));
		assertEquals(1, count("MMS_ARCHIVE_" + MONTHS[1].replace("-", "")));
	}

	@Test
	public void aFailedConnectEndsTheRunWithItsOwnError() throws Throwable {
		// IFEXISTS=TRUE on a database never created makes the connection fail. That run must
		// return without throwing, whereas a driver class that cannot be found must surface as
		// ClassNotFoundException. Neither run moves any row.
		task.db_url = "jdbc:h2:mem:missing;IFEXISTS=TRUE";
		task.processMain();
		task.db_driver = "org.example.NoDriver";
		try {
			task.processMain();
			fail("a missing driver passed");
		} catch (ClassNotFoundException expected) {
		}
		assertEquals(3, count("MMS_LOG WHERE MOVE_YN = 'N'"));
	}
}
