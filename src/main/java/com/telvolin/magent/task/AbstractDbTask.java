/*
 * Base class for tasks that work through a database connection taken from a shared pool.
 * Configuration binds the pool id, the SQL set name and the exception filter name, plus an
 * optional info-add string. The validation method turns those names into the SQLSet and
 * SQLExceptionFilter objects and decodes info-add into addInfo. Subclasses call connect() to take
 * a pooled connection with auto-commit on. The lifecycle hooks do nothing, ready() always returns
 * true, and the task logs its success and error outcomes.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.adapter.jdbc.SQLExceptionFilter;
import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.annotation.ValidationMethod;
import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.broker.io.SerializeCodecs;
import com.telvolin.broker.service.pool.db.ConnectionPoolMasterService;
import com.telvolin.broker.util.jdbc.SQLSet;
import com.telvolin.magent.MessageResource;

import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class AbstractDbTask extends MtsTask{
	private static final MessageResource resource = MessageResource
			.getResource(MmsSourceTableScanTask.class);
	private static final Logger logger = Logger.getLogger("common");
	
	protected final HashMap<String, String> addInfo = new HashMap<String, String>();
	
	SQLSet sql = null;
	SQLExceptionFilter filter = null;
	
	@ValidationMethod
	private final void validateAbstractDbTask(){
		// info-add is optional, so addInfo stays empty when nothing was configured; the map is
		// passed to decodeMap as the target to fill, which is why the field can stay final.
		if(infAddInfos != null){
			SerializeCodecs.decodeMap(addInfo, infAddInfos);
		}
		// sql and filter hold whatever the lookups return for the bound names; setFilter can later
		// replace the filter.
		sql = SQLSet.lookup(this.sqlName);
		filter = SQLExceptionFilter.lookup(this.filterName);
	}
	
	@MemberField(elementName = "connect-id", nullable = false)
	String connId = null;
	
	@MemberField(elementName = "sql-set", nullable = false)
	String sqlName = null;
	
	@MemberField(elementName = "sql-exception-filter", nullable = false)
	String filterName = null;
	public final SQLExceptionFilter getFilter(){
		return this.filter;
	}
	public final void setFilter(SQLExceptionFilter filter){
		this.filter = filter;
	}
	
	@MemberField(type=5, elementName="info-add")
	protected String infAddInfos = null;
	public final String getInfAddInfos() {
		return infAddInfos;
	}
	public final void setInfAddInfos(String infAddInfos) {
		this.infAddInfos = infAddInfos;
	}
	
	@MemberField(elementName = "empty-buffer-wait")
	long emptyBufferWait = 10 * 1000;
	public final long getEmptyBufferWait() {
		return emptyBufferWait;
	}
	public final void setEmptyBufferWait(long emptyBufferWait) {
		this.emptyBufferWait = emptyBufferWait;
	}
	
	
	/**
	 * Database연결정보
	 */
	protected Connection conn = null;
	
	protected void connect() throws Exception{
		if (DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("task.init.connection"));
		// conn is replaced on every call with a connection from the pool registered under connId.
		conn = ConnectionPoolMasterService.getService().getConnection(connId);
		// With auto-commit on, each statement a subclass runs commits by itself unless the
		// subclass changes the setting.
		conn.setAutoCommit(true);
	}
	
	@Override
	protected void prepareResource() throws Throwable {
	}
	@Override
	public void processSuccess() {
		// The success message is built and logged only while DebugEchoEvent is enabled, whereas
		// processError logs unconditionally.
		if (DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("process.execute.success", getDesc()));
	}
	@Override
	public void processError(Throwable thw) {
		logger.error(resource.getBundle("process.execute.error", getDesc()), thw);
	}
	@Override
	protected boolean ready() {
		return true;
	}
	@Override
	public void release() {
		
	}
	
}
