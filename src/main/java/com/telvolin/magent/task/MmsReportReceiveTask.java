/*
 * Listens without end for MMS reports through the configured adapter, storing them in the report
 * buffer shared from BufferManager. It commits the task timer each time a receive returns true.
 * Each kind of failure releases the adapter connection and then waits for its own configured
 * interval before the loop tries again.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.annotation.ValidationMethod;
import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.broker.logging.CommonLogGW;
import com.telvolin.magent.AuthFailException;
import com.telvolin.magent.MessageResource;
import com.telvolin.magent.ServerCommunicationException;
import com.telvolin.magent.adapter.MMSAdapter;
import com.telvolin.magent.struct.BufferManager;
import com.telvolin.magent.struct.MMSReportBuffer;

import java.io.EOFException;

import org.apache.log4j.Logger;

public class MmsReportReceiveTask extends AbstractGateWayTask {
	
	private static final MessageResource resource = MessageResource.getResource(MmsReportReceiveTask.class);
	private static final Logger logger = Logger.getLogger("mms_report");
	
	@MemberField(nullable=false,elementName="mms-gate")
	MMSAdapter adapter = null;
	
	public void processMain() throws Throwable {
		final MMSReportBuffer result = BufferManager.getInstance().getMmsReportBuffer();
		boolean serverError = false;
		// Only an exception thrown inside one of the handlers below can leave this loop.
		while (true) {
			try {
				if (adapter.receiveReport(result, eofWaitCount, eofWaitInterval)) {
					getTimer().commit(System.currentTimeMillis());
				}
				continue;
			} catch (EOFException eof) {
				logger.error(resource.getBundle("report.listen.error"), eof);
				adapter.releaseConnection();
				try {
					Thread.sleep(eofDelayTime);
				} catch (Throwable thw) {
					if(DebugEchoEvent.isEnable()) logger.error("thread sleep error",thw);
				}
			} catch (AuthFailException afe) {
				adapter.releaseConnection();
				try {
					Thread.sleep(authErrorWaitInterval);
				} catch (Throwable thw) {
					logger.error(resource.getBundle("report.eof.wait.error"),thw);
				}
			} catch (ServerCommunicationException sce) {
				if(DebugEchoEvent.isEnable()) CommonLogGW.debug(">>> DEBUG MmsReportReceiveTask.processMain>>>",new Throwable("releaseConnection call"));
				adapter.releaseConnection();
				if(serverError){
					try{
						Thread.sleep(serverErrorWaitInterval);
					}catch(Throwable thw){
						logger.error(resource.getBundle("report.eof.wait.error"),thw);
					}
				}
				serverError = true;
			} catch (Throwable thw) {
				logger.error(resource.getBundle("report.receive.error"), thw);
				if(DebugEchoEvent.isEnable()) CommonLogGW.debug(">>> DEBUG MmsReportReceiveTask.processMain>>>",new Throwable("releaseConnection call"));
				adapter.releaseConnection();
				continue;
			}
		}
	}

	
	/**
	 * Starts the adapter's monitor thread only when isValidTask reports the task as valid.
	 */
	@ValidationMethod
	public final void validate_MmsReportReceiveTask(){
		if(this.isValidTask()){
			adapter.startMonitorThread();
		}
	}
	
}
