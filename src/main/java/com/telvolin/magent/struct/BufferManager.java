/*
 * Eagerly created process-wide singleton, so every caller of getInstance shares the same send
 * buffer and report buffer for the life of the agent.
 */
package com.telvolin.magent.struct;

/**
 * Holds the agent's one send buffer and one report buffer.
 */
public final class BufferManager {
	private static final BufferManager instance = new BufferManager();
	private final MMSSendBuffer sendBuffer = new MMSSendBuffer();
	private final MMSReportBuffer reportBuffer = new MMSReportBuffer();

	private BufferManager() {
	}

	public static BufferManager getInstance() {
		return instance;
	}

	public MMSSendBuffer getMmsSendBuffer() {
		return sendBuffer;
	}

	public MMSReportBuffer getMmsReportBuffer() {
		return reportBuffer;
	}
}
