package com.telvolin.magent.struct;

import java.util.LinkedList;

/**
 * Blocking FIFO of the messages waiting to be sent.
 */
public class MMSSendBuffer {
	private final LinkedList<MMSSendStruct> queue = new LinkedList<MMSSendStruct>();

	public synchronized void push(MMSSendStruct struct) {
		queue.addLast(struct);
		notifyAll();
	}

	/**
	 * The oldest message, waiting up to timeout ms for one; null when none came.
	 */
	public synchronized MMSSendStruct pop(long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (queue.isEmpty() && left > 0) {
			wait(left);
			left = end - System.currentTimeMillis();
		}
		return queue.pollFirst();
	}

	public synchronized int size() {
		return queue.size();
	}

	/**
	 * Returns at the next push, or after timeout ms.
	 */
	public synchronized void waitOnPush(long timeout) throws InterruptedException {
		wait(timeout);
	}
}
