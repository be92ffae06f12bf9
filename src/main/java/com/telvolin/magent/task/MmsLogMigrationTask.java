/*
 * Copies MMS log rows from a source table into target tables and then deletes them, all in one
 * transaction over a connection opened for each run. processMain resolves the table names and two
 * formatted stamps into the shared mapping entries. migrateTableMsg then fills those entries into
 * five SQL templates and runs them in order: an update, three copies and a delete. The validation
 * method must run before processMain, since it builds the date format and loads the templates.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.annotation.ValidationMethod;
import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.broker.util.DateUtil;
import com.telvolin.magent.MessageResource;
import com.telvolin.magent.MtsException;
import com.telvolin.magent.UtilDelegator;
import com.telvolin.magent.config.MagentConfig;
import com.telvolin.magent.config.ResourceTableManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.log4j.Logger;

public class MmsLogMigrationTask extends AbstractDbTask_Direct {
	
	private static final MessageResource resource = MessageResource.getResource(MmsLogMigrationTask.class);
	private static final Logger logger = Logger.getLogger("mms_dbmove");
	
	/**
	 * Read once at class load. When logging.sql is "true" in any letter case, migrateTableMsg logs
	 * each filled SQL text before running it.
	 */
	private static final boolean SQL_DEBUG = MagentConfig.getProperty("logging.sql","false").equalsIgnoreCase("true");
	
	/**
	 * Each instance has its own entries. processMain sets their values before each migration, and
	 * the SQL texts are built from whatever values were set last.
	 */
	private final MappingEntry msgSourceEntry = new MappingEntry("#MSG_SOURCE_TABLE#");
	private final MappingEntry msgBeforeTargetEntry = new MappingEntry("#MSG_BEFORE_TARGET_TABLE#");
	private final MappingEntry msgCurrentTargetEntry = new MappingEntry("#MSG_CURRENT_TARGET_TABLE#");
	private final MappingEntry msgAfterTargetEntry = new MappingEntry("#MSG_AFTER_TARGET_TABLE#");
	private final MappingEntry stampEntry = new MappingEntry("#TIME_STAMP#");
	private final MappingEntry afterStampEntry = new MappingEntry("#AFTER_TIME_STAMP#");
	/**
	 * Holds the same six objects as the fields above, so a setValue on a field is seen here when a
	 * template is filled; the keys are the placeholder tokens.
	 */
	private final Map.Entry<String,String>[] entrys = new Map.Entry[]{msgSourceEntry,msgBeforeTargetEntry,
		msgCurrentTargetEntry,msgAfterTargetEntry,stampEntry,afterStampEntry};
	
	/**
	 * Date pattern, "yyyy-MM" unless configured; validation turns it into format, which is used
	 * for both stamps.
	 */
	@MemberField
	String timestamp = "yyyy-MM";
	SimpleDateFormat format = null;
	
	/**
	 * SQL templates loaded by key at validation and filled from entrys on every migration.
	 */
	protected String queryUpdateMsg = null;
	protected String queryCopyMsgBefore = null;
	protected String queryCopyMsgCurrent = null;
	protected String queryCopyMsgAfter = null;
	protected String queryDeleteMsg = null;
	
	/**
	 * Keys that ResourceTableManager turns into table names; the target key gives one name without
	 * a time and one each for the before and after times.
	 */
	@MemberField(elementName="resource-msg-source-id",nullable=false)
	String resourceSourceMsgKey = null;
	@MemberField(elementName="resource-msg-target-id",nullable=false)
	String resourceTargetMsgKey = null;
	
	@MemberField(elementName="resource-driver",nullable=false)
	String db_driver = null;
	@MemberField(elementName="resource-url",nullable=false)
	String db_url = null;
	@MemberField(elementName="resource-id",nullable=false)
	String db_id = null;
	@MemberField(elementName="resource-pass",nullable=false)
	String db_pass = null;
	
	
	/**
	 * All names and stamps come from one currentTimeMillis reading, so every template in a run
	 * sees the same moment and its neighbours.
	 */
	public void processMain() throws Throwable {
		if(DebugEchoEvent.isEnable()){
			logger.info(resource.getBundle("process.execute.start",getDesc()));
		}
		final long current = System.currentTimeMillis();
		final long beforeTime = DateUtil.beforeMonth(current);
		final long afterTime = DateUtil.afterMonth(current);
		ResourceTableManager manager = ResourceTableManager.getInstance();
		Statement stmt = null;
		try{
			connect(db_driver,db_url,db_id,db_pass);
			// With auto-commit off, the update, copies and delete commit together or roll back
			// together.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			msgSourceEntry.setValue(manager.getResourceName(resourceSourceMsgKey));
			msgCurrentTargetEntry.setValue(manager.getResourceName(resourceTargetMsgKey));
			msgBeforeTargetEntry.setValue(manager.getResourceName(resourceTargetMsgKey,beforeTime));
			msgAfterTargetEntry.setValue(manager.getResourceName(resourceTargetMsgKey,afterTime));
			stampEntry.setValue(DateUtil.getFormatDate(this.format,current));
			afterStampEntry.setValue(DateUtil.getFormatDate(this.format,afterTime));
			
			if(DebugEchoEvent.isEnable()){
				logger.debug(resource.getBundle("start.content.table.migration"));
			}
			migrateTableMsg(stmt);
			// Also reached when the update touched no rows; nothing else ran then, so this commit
			// only ends the transaction.
			conn.commit();
		}catch(SQLException sqe){
			logger.error("task.inner.process.error",sqe);
			if(conn!=null) conn.rollback();
			// A SQLException is rolled back and not rethrown, so the run returns whatever
			// filter.analize reports. Only result 3 first repeats the four name lookups with the
			// extra true argument.
			int result = filter.analize(sqe);
			switch(result){
				case 3:
					// refresh cached resource table names
					manager.getResourceName(resourceSourceMsgKey,true);
					manager.getResourceName(resourceTargetMsgKey,current,true);
					manager.getResourceName(resourceTargetMsgKey,beforeTime,true);
					manager.getResourceName(resourceTargetMsgKey,afterTime,true);
				// fall ~
				default:
					return;
			}
		}catch(Throwable thw){
			logger.error("execute error",thw);
			if(conn!=null) conn.rollback();
			throw thw;
		}finally{
			if(stmt!=null){
				try{
					stmt.close();
				}catch(Throwable thw){
					logger.error("release.resource.error",thw);
				}
				stmt = null;
			}
			if(conn!=null){
				try{
					conn.close();
				}catch(Throwable thw){
					logger.error("release.resource.error",thw);
				}
				conn = null;
			}
		}
	}
	
	private synchronized final void migrateTable(Statement stmt) throws Exception {
	}
	
	/**
	 * Example: if the copies into the before, current and after tables report 4, 10 and 0 rows,
	 * copyCountMsg is 14 and the delete must also report 14. Any other delete count throws
	 * MtsException, and processMain rolls the run back in either catch.
	 */
	private synchronized final void migrateTableMsg(Statement stmt) throws Exception {
		int targetCountMsg = 0;
		String _queryUpdate = UtilDelegator.convertString(this.queryUpdateMsg,entrys);
		if(SQL_DEBUG) logger.debug(new StringBuilder("mark execute >> ").append(_queryUpdate).toString());
		targetCountMsg = stmt.executeUpdate(_queryUpdate);
		// A zero update count skips the copies and the delete.
		if(targetCountMsg==0){
			if(DebugEchoEvent.isEnable()){
				logger.info(resource.getBundle("migration.target.empty","GROUP-CONTENT"));
			}
			return;
		}
		
		int copyCountMsg = 0;
		String _queryCopy = null;
		
		_queryCopy = UtilDelegator.convertString(this.queryCopyMsgBefore,entrys);
		if(SQL_DEBUG) logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
		copyCountMsg += stmt.executeUpdate(_queryCopy);
		
		_queryCopy = UtilDelegator.convertString(this.queryCopyMsgCurrent,entrys);
		if(SQL_DEBUG) logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
		copyCountMsg += stmt.executeUpdate(_queryCopy);
		
		_queryCopy = UtilDelegator.convertString(this.queryCopyMsgAfter,entrys);
		if(SQL_DEBUG) logger.debug(new StringBuilder("copy execute >> ").append(_queryCopy).toString());
		copyCountMsg += stmt.executeUpdate(_queryCopy);
		
		int deleteCountMsg = 0;
		String _queryDelete = UtilDelegator.convertString(this.queryDeleteMsg,entrys);
		if(SQL_DEBUG) logger.debug(new StringBuilder("delete execute >> ").append(_queryDelete).toString());
		deleteCountMsg = stmt.executeUpdate(_queryDelete);
		
		if(copyCountMsg==deleteCountMsg){
			logger.info(resource.getBundle("success.migration.log","GROUP",String.valueOf(copyCountMsg)));
		}else{
			logger.error(resource.getBundle("fail.group.log","GROUP",String.valueOf(copyCountMsg),String.valueOf(deleteCountMsg)));
			throw new MtsException(resource.getBundle("migration.result.count.different","GROUP-CONTENT",String.valueOf(copyCountMsg),String.valueOf(deleteCountMsg)));
		}
	}
	
	/**
	 * Must run before processMain: it builds format from timestamp and loads the five SQL texts.
	 */
	@ValidationMethod
	private final void validate_MmsLogMigrationTask(){
		this.format = new SimpleDateFormat(this.timestamp);
		this.queryUpdateMsg = sql.getSql("mms-update-msg-migration-target");
		this.queryCopyMsgBefore = sql.getSql("mms-copy-msg-migration-target-before");
		this.queryCopyMsgCurrent = sql.getSql("mms-copy-msg-migration-target-current");
		this.queryCopyMsgAfter = sql.getSql("mms-copy-msg-migration-target-after");
		this.queryDeleteMsg = sql.getSql("mms-delete-msg-migration-target");
		// Both keys are looked up once here and the results discarded; processMain looks them up
		// again on each run.
		ResourceTableManager.getInstance().getResourceName(this.resourceSourceMsgKey);
		ResourceTableManager.getInstance().getResourceName(this.resourceTargetMsgKey);
	}
	
}
