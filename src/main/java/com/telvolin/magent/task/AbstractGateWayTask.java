/*
 * Base class for gateway tasks that carries a set of timing settings bound from configuration
 * elements. The settings cover waits for an empty buffer, server errors, authentication errors and
 * end-of-file, plus an end-of-file wait count and delay. Each setting has a default and a final
 * getter and setter for subclasses to read. The lifecycle hooks do nothing and ready() always
 * returns true. Success is logged only while DebugEchoEvent is enabled, and errors are always
 * logged.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.event.DebugEchoEvent;
import com.telvolin.magent.MessageResource;

import org.apache.log4j.Logger;

public abstract class AbstractGateWayTask extends MtsTask {
	static private final MessageResource resource = MessageResource
			.getResource(AbstractGateWayTask.class);
	static private final Logger logger = Logger.getLogger("common");

	@MemberField(elementName = "empty-buffer-wait")
	long emptyBufferWait = 10 * 1000;

	public final long getEmptyBufferWait() {
		return emptyBufferWait;
	}

	public final void setEmptyBufferWait(long emptyBufferWait) {
		this.emptyBufferWait = emptyBufferWait;
	}

	/**
	 * nullable = false makes server-error-wait-interval a required element; the field default is 1
	 * * 1000 = 1000.
	 */
	@MemberField(nullable = false, elementName = "server-error-wait-interval")
	long serverErrorWaitInterval = 1 * 1000;

	public final long getServerErrorWaitInterval() {
		return serverErrorWaitInterval;
	}

	public final void setServerErrorWaitInterval(long serverErrorWaitInterval) {
		this.serverErrorWaitInterval = serverErrorWaitInterval;
	}

	/**
	 * Also required; the default is 10 * 1000 = 10000, ten times the server-error default.
	 */
	@MemberField(nullable = false, elementName = "auth-error-wait-interval")
	long authErrorWaitInterval = 10 * 1000;

	public final long getAuthErrorWaitInterval() {
		return authErrorWaitInterval;
	}

	public final void setAuthErrorWaitInterval(long authErrorWaitInterval) {
		this.authErrorWaitInterval = authErrorWaitInterval;
	}

	/**
	 * eof-wait-interval (default 1000), eof-wait-count (default 3) and eof-delay-time (default
	 * 1000) are optional and keep these defaults when absent.
	 */
	@MemberField(elementName = "eof-wait-interval")
	long eofWaitInterval = 1 * 1000;

	public final long getEofWaitInterval() {
		return eofWaitInterval;
	}

	public final void setEofWaitInterval(long eofWaitInterval) {
		this.eofWaitInterval = eofWaitInterval;
	}

	@MemberField(elementName = "eof-wait-count")
	int eofWaitCount = 3;

	public final int getEofWaitCount() {
		return eofWaitCount;
	}

	public final void setEofWaitCount(int eofWaitCount) {
		this.eofWaitCount = eofWaitCount;
	}

	@MemberField(elementName = "eof-delay-time")
	long eofDelayTime = 1 * 1000;

	public final long getEofDelayTime() {
		return eofDelayTime;
	}

	public final void setEofDelayTime(long eofDelayTime) {
		this.eofDelayTime = eofDelayTime;
	}

	@Override
	protected void prepareResource() throws Throwable {
	}

	@Override
	public void processSuccess() {
		// This goes to info level, yet it is still gated by the debug echo switch, so it stays
		// silent while debug echo is off.
		if (DebugEchoEvent.isEnable()) logger.info(resource.getBundle(
				"process.execute.success", getDesc()));
	}

	@Override
	public void processError(Throwable thw) {
		// Errors are logged with the throwable whatever the debug setting.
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
