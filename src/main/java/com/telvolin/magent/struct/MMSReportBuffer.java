/*
 * Fills the msg.log or report.log bundle pattern and writes the result to the mms_result logger.
 * With useBuffer false the caller logs at once; with true the record is queued, and a single
 * daemon thread, started on first need, logs the queue in order.
 */
package com.telvolin.magent.struct;

import com.telvolin.magent.MessageResource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Writes the result records (send acks and delivery reports) to the result log, through its own
 * writer thread when useBuffer is set, at once otherwise.
 */
public class MMSReportBuffer {
	private static final MessageResource resource = MessageResource.getResource(MMSReportBuffer.class);
	private static final Logger result = Logger.getLogger("mms_result");
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	private Thread writer = null;

	public void setMsgLog(MMSSendStruct struct, String status, String code, boolean useBuffer) {
		write(resource.getBundle("msg.log", struct.getTranPr(), status, code, struct.getPhone()), useBuffer);
	}

	public void setReportLog(String key, String code, String time, String desc, String net, boolean useBuffer) {
		write(resource.getBundle("report.log", key, code, time, net, desc), useBuffer);
	}

	private void write(String record, boolean useBuffer) {
		if (!useBuffer) {
			result.info(record);
			return;
		}
		// The lock makes sure only one writer thread is created, even when several callers buffer
		// their first record at the same time.
		synchronized (this) {
			if (writer == null) {
				writer = new Thread(this::drain, "mms-result-writer");
				writer.setDaemon(true);
				writer.start();
			}
		}
		// The queue is unbounded, so adding never blocks the caller.
		queue.add(record);
	}

	private void drain() {
		while (true) {
			try {
				result.info(queue.take());
			} catch (InterruptedException ie) {
				return;
			}
		}
	}
}
