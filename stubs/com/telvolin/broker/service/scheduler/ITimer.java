/*
 * Stand-in for the broker framework's task timer (the framework can't be had here).
 */
package com.telvolin.broker.service.scheduler;

public interface ITimer {
	/** Records that the task was alive at the given time. */
	void commit(long time);

	boolean isSuspend();

	void suspend();

	/** Ends a suspension and wakes the threads waiting on this timer. */
	void resume();
}
