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
	private static final String[] MONTHS = new String[3];
	private Connection db;
	private MmsLogMigrationTask task;

	@Before
	public void setUp() throws Throwable {
		TestSupport.config("");
		db = TestSupport.db();
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -1);
		try (Statement stmt = db.createStatement()) {
			stmt.executeUpdate("DELETE FROM MMS_LOG");
			for (int i = 0; i < 3; i++, month.add(Calendar.MONTH, 1)) {
				MONTHS[i] = new SimpleDateFormat("yyyy-MM").format(month.getTime());
				String suffix = MONTHS[i].replace("-", "");
				for (String table : new String[] { "MMS_LOG_" + suffix, "MMS_ARCHIVE_" + suffix }) {
					stmt.executeUpdate("DROP TABLE IF EXISTS " + table);
					stmt.executeUpdate("CREATE TABLE " + table + " AS SELECT * FROM MMS_LOG WHERE 1=0");
				}
				stmt.executeUpdate("INSERT INTO MMS_LOG(TRAN_PR, TRAN_PHONE, TRAN_DATE) VALUES('L" + i + "', '010', '"
						+ MONTHS[i] + "-15 12:00:00')");
				ResourceTableManager.getInstance().getResourceName("mms.log.target", month.getTimeInMillis(), true);
			}
		}
		for (Object loaded : TaskConfigLoader.load(TestSupport.tasks(9100, ""))) {
			if (loaded instanceof MmsLogMigrationTask) {
				task = (MmsLogMigrationTask) loaded;
			}
		}
	}

	private int count(String table) throws Exception {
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
		task.processMain();
		assertEquals(3, count("MMS_LOG WHERE MOVE_YN = 'N'"));
		assertEquals(0, count("MMS_LOG_" + MONTHS[0].replace("-", "")));
		task.processMain();
		assertMoved("MMS_ARCHIVE_");
	}
}
