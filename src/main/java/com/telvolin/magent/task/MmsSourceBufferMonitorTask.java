/*
 * Drains the MMS send buffer through the adapter and records an outcome for each popped message in
 * the shared report buffer. processMain loops forever: it waits while the task timer is suspended,
 * runs processBuffer, and waits on the buffer when it is empty. processBuffer sends each message
 * and, on success, logs the CODE value from the reply. On failure it releases the connection,
 * waits as the error kind requires, and writes a forced report through setForceReport instead.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.annotation.ValidationMethod;
import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.broker.logging.CommonLogGW;
import com.telvolin.broker.service.scheduler.ITimer;
import com.telvolin.broker.util.DateUtil;
import com.telvolin.magent.AuthEvent;
import com.telvolin.magent.AuthFailException;
import com.telvolin.magent.MessageResource;
import com.telvolin.magent.ServerCommunicationException;
import com.telvolin.magent.adapter.MMSAdapter;
import com.telvolin.magent.config.MagentConfig;
import com.telvolin.magent.struct.BufferManager;
import com.telvolin.magent.struct.MMSReportBuffer;
import com.telvolin.magent.struct.MMSSendBuffer;
import com.telvolin.magent.struct.MMSSendStruct;

import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.log4j.Logger;

public class MmsSourceBufferMonitorTask extends AbstractGateWayTask {
	
	private final static MessageResource resource = MessageResource.getResource(MmsSourceBufferMonitorTask.class);
	private static final Logger logger = Logger.getLogger("mms_send");
	private static final Logger tran = Logger.getLogger("mms_tran");
	
	@MemberField(nullable=false,elementName="mms-gate")
	MMSAdapter adapter = null;
	
	public void processMain() throws Throwable {
		final MMSSendBuffer buffer = BufferManager.getInstance().getMmsSendBuffer();
		final MMSReportBuffer result = BufferManager.getInstance().getMmsReportBuffer();
		
		final ITimer localTimer = getTimer();
		// Reset at the top of each outer pass, so the suspension warning is logged once per
		// suspended stretch.
		boolean loggingSuspend;
		while (true) {
			loggingSuspend = true;
			while (localTimer.isSuspend()) {
				if(loggingSuspend){
					logger.warn(resource.getBundle("task.suspended", getDesc()));
					loggingSuspend = false;
				}
				try {
					// Holding the timer's monitor is required by wait; the 60000 ms limit rechecks
					// isSuspend at least once a minute even without a notify.
					synchronized (localTimer) {
						localTimer.wait(60000);
					}
				} catch (Throwable thw) {
					if(DebugEchoEvent.isEnable()) logger.error(resource.getBundle("timer.wait.error"), thw);
				}
			}
			try {
				processBuffer(buffer, result);
			} catch (Throwable thw) {
				logger.error(resource.getBundle("mms.process.buffer.error"), thw);
			}
			// Only an empty buffer leads to a wait, with emptyBufferWait; otherwise the next pass
			// starts at once.
			if (buffer.size() == 0) {
				buffer.waitOnPush(emptyBufferWait);
			}
		}
	}
	
	/**
	 * Writes a report for a message whose send failed. It is keyed by its TranPr, with the fixed
	 * code and network value, the current time as 14 digits from yyyyMMddHHmmss, and an empty
	 * fourth field; a new formatter is built on each call.
	 */
	private final void setForceReport(MMSReportBuffer result, MMSSendStruct struct, boolean useBuffer) throws Exception {
		String key = struct.getTranPr();
		String code = "9001"; // 9001 로그포스메시지
		long now = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = DateUtil.getFormatDate(df,now);
		String net = "KKO"; // 디폴트 KKO 설정
		result.setReportLog(key, code, time, "", net, useBuffer);
	}
	
	/**
	 * useBuffer is read on each call and passed to every log entry. serverError lives only for
	 * this call, so the wait on repeated server errors starts over each time processBuffer is
	 * entered.
	 */
	private final void processBuffer(final MMSSendBuffer buffer, final MMSReportBuffer result) throws Exception {
		MMSSendStruct struct = null;
		boolean serverError = false;
		final boolean useBuffer = MagentConfig.getProperty("mms.send.use.buffer","true").equalsIgnoreCase("true");
		// Keeps popping with a 10000 ms argument until pop returns null, then goes back to
		// processMain.
		while ((struct = buffer.pop(10000L)) != null) {
			if(DebugEchoEvent.isEnable()) tran.debug(resource.getBundle("popup.from.buffer",struct.getTranPr()));
			Map<String, String> map = null;
			try {
				long startTime = System.currentTimeMillis();
				if(DebugEchoEvent.isEnable()) tran.debug(resource.getBundle("try.send.start",struct.getTranPr()));
				map = adapter.send(struct);
				System.out.println("TRAN_MSG :" + struct.getMessage());
				getTimer().commit(System.currentTimeMillis());
				if(DebugEchoEvent.isEnable()) tran.debug(resource.getBundle("send.complete",struct.getTranPr(),String.valueOf(System.currentTimeMillis()-startTime)));
				if(DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("send.complete",struct.getTranPr(),String.valueOf(System.currentTimeMillis()-startTime)));
				
				// Success is logged with status "2" and the CODE value from the adapter's reply
				// map.
				result.setMsgLog(struct, "2", map.get("CODE"), useBuffer);
			} catch (EOFException eof) {
				logger.error(resource.getBundle("ack.listen.error"), eof);
				adapter.releaseConnection();
				try{
					Thread.sleep(eofDelayTime);
				}catch(Throwable thw){
					if(DebugEchoEvent.isEnable()) logger.error("thread sleep error",thw);
				}
				setForceReport(result,struct,useBuffer);
				logger.debug(resource.getBundle("set.report.after.send.fail",struct.getTranPr()));
			} catch (AuthFailException afe) {
				adapter.releaseConnection();
				try {
					Thread.sleep(authErrorWaitInterval);
				} catch (Throwable thw) {
					if(DebugEchoEvent.isEnable()) logger.debug(resource.getBundle("adapter.monitor.wait.fail"),thw);
				}
				setForceReport(result,struct,useBuffer);
				logger.debug(resource.getBundle("set.report.after.send.fail",struct.getTranPr()));
			} catch (ServerCommunicationException sce) {
				logger.error(resource.getBundle("message.send.catch.server.error"),sce);
				if(DebugEchoEvent.isEnable()) CommonLogGW.debug(">>> DEBUG  MmsSourceBufferMonitorTask.processMain>>>",new Throwable("releaseConnection call"));
				adapter.releaseConnection();
				if(serverError){
					adapter.waitForConnection(serverErrorWaitInterval);
				}
				serverError = true;
				setForceReport(result,struct,useBuffer);
				logger.debug(resource.getBundle("set.report.after.send.fail",struct.getTranPr()));
			} catch (Throwable thw) {
				logger.error(resource.getBundle("message.send.catch.server.error",struct.getTranPr()),thw);
				adapter.releaseConnection();
				setForceReport(result,struct,useBuffer);
				logger.debug(resource.getBundle("set.report.after.send.fail",struct.getTranPr()));
			}
		}
	}
	
	
	
	/**
	 * Listener bound to this task; it accepts only actor type 2.
	 */
	final AuthEvent.Listener listener = new AuthEvent.Listener(this) {
		protected boolean isTarget(int actorType) { if (actorType == 2) return true; return false; }
	};

	
	/**
	 * Starts the adapter's monitor thread only for a valid task.
	 */
	@ValidationMethod
	private final void validate_MmsSourceBufferMonitorTask(){
		if(this.isValidTask()){
			adapter.startMonitorThread();
		}
	}
	
}
