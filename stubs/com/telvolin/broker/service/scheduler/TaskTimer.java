/*
 * Stand-in for the broker framework's timer implementation (the framework can't be had here).
 */
package com.telvolin.broker.service.scheduler;

public class TaskTimer implements ITimer {
	private volatile long lastCommit = 0;
	private volatile boolean suspend = false;

	public void commit(long time) {
		lastCommit = time;
	}

	public boolean isSuspend() {
		return suspend;
	}

	public void suspend() {
		suspend = true;
	}

	public synchronized void resume() {
		suspend = false;
		notifyAll();
	}
}
