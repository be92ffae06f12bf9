/*
 * Polls the source table for rows in the ready status and builds a message with its parts from
 * each row. It then marks the row taken before pushing the message into the shared send buffer.
 * The validation method looks up the three statements by name, and each processMain call prepares
 * them on the connection opened by connect. The loop only stops on an exception, after which the
 * connection is closed and cleared.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.annotation.ValidationMethod;
import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.magent.MessageResource;
import com.telvolin.magent.struct.BufferManager;
import com.telvolin.magent.struct.MMSSendBuffer;
import com.telvolin.magent.struct.MMSSendStruct;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the rows ready to send from the MMS source table, marks each one taken and pushes it into
 * the send buffer. The text part comes from the message column, the file parts from the contents
 * query.
 */
public class MmsSourceTableScanTask extends AbstractDbTask {
	private static final MessageResource resource = MessageResource.getResource(MmsSourceTableScanTask.class);
	private static final Logger logger = Logger.getLogger("mms_scan");

	/** Status of a row that waits to be sent, and of a row taken into the send buffer. */
	static final String STATUS_READY = "1";
	static final String STATUS_TAKEN = "2";

	String querySelect = null;
	String queryContents = null;
	String queryMark = null;

	public void processMain() throws Throwable {
		final MMSSendBuffer buffer = BufferManager.getInstance().getMmsSendBuffer();
		connect();
		try (PreparedStatement select = conn.prepareStatement(querySelect);
				PreparedStatement contents = conn.prepareStatement(queryContents);
				PreparedStatement mark = conn.prepareStatement(queryMark)) {
			// The select parameter never changes, so it is bound once and the same statement runs
			// again each round.
			select.setString(1, STATUS_READY);
			while (true) {
				int count = 0;
				try (ResultSet rs = select.executeQuery()) {
					while (rs.next()) {
						MMSSendStruct struct = toStruct(rs, contents);
						mark.setString(1, STATUS_TAKEN);
						mark.setString(2, struct.getTranPr());
						mark.setString(3, STATUS_READY);
						// Only an update count of exactly 1 pushes the message; when the mark
						// changes no row, the built message is dropped and not counted.
						if (mark.executeUpdate() == 1) {
							buffer.push(struct);
							count++;
							if (DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("push.to.buffer", struct.getTranPr()));
						}
					}
				}
				getTimer().commit(System.currentTimeMillis());
				// A round that pushed nothing sleeps emptyBufferWait before the next query; a
				// round that pushed rows queries again at once.
				if (count == 0) {
					Thread.sleep(emptyBufferWait);
				}
			}
		} finally {
			// The loop above only ends by an exception, so this is the path that releases conn.
			conn.close();
			conn = null;
		}
	}

	private MMSSendStruct toStruct(ResultSet rs, PreparedStatement contents) throws SQLException {
		MMSSendStruct struct = new MMSSendStruct(rs.getString("TRAN_PR"), rs.getString("TRAN_PHONE"),
				rs.getString("TRAN_CALLBACK"), rs.getString("TRAN_SUBJECT"), rs.getString("TRAN_MSG"));
		struct.setExtend(rs.getString("TRAN_EXTEND"));
		struct.setSenderKey(rs.getString("TRAN_SENDER_KEY"));
		struct.setTmplCd(rs.getString("TRAN_TMPL_CD"));
		struct.setButton(rs.getString("TRAN_BUTTON"));
		struct.setTitle(rs.getString("TRAN_TITLE"));
		struct.setTran_nation_code(rs.getString("TRAN_NATION_CODE"));
		// seq numbers parts from 1 in the order they are added. A non-empty message and two
		// content rows give text 1 and files 2 and 3; with an empty message the files take 1 and
		// 2.
		int seq = 0;
		// TRAN_MSG must not be SQL NULL, because getString then returns null and isEmpty throws.
		if (!struct.getMessage().isEmpty()) {
			struct.addContent(new MMSSendStruct.ContentInfo(0, struct.getMessage(), null, 0, String.valueOf(++seq)));
		}
		contents.setString(1, struct.getTranPr());
		try (ResultSet parts = contents.executeQuery()) {
			while (parts.next()) {
				// Each content row becomes a file part built from CONTENT_PATH; getInt turns a SQL
				// NULL type or svc into 0.
				struct.addContent(new MMSSendStruct.ContentInfo(parts.getInt("CONTENT_TYPE"), parts.getString("CONTENT_NAME"),
						new File(parts.getString("CONTENT_PATH")), parts.getInt("CONTENT_SVC"), String.valueOf(++seq)));
			}
		}
		return struct;
	}

	/**
	 * Fills the three query fields that processMain passes to prepareStatement, so it must have
	 * run before processMain.
	 */
	@ValidationMethod
	private final void validate_MmsSourceTableScanTask() {
		this.querySelect = sql.getSql("mms-select-ready-msg");
		this.queryContents = sql.getSql("mms-select-msg-contents");
		this.queryMark = sql.getSql("mms-update-msg-taken");
	}
}
