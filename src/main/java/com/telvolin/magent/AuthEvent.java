package com.telvolin.magent;

import com.telvolin.broker.service.scheduler.ITimer;
import com.telvolin.magent.task.MtsTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells tasks that a gateway login failed or succeeded. A failure suspends the timer of each
 * listening task whose target the actor type is, and a success resumes it.
 */
public final class AuthEvent {
	private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private AuthEvent() {
	}

	/**
	 * Registers itself on creation.
	 */
	public abstract static class Listener {
		private final MtsTask task;

		public Listener(MtsTask task) {
			this.task = task;
			listeners.add(this);
		}

		protected abstract boolean isTarget(int actorType);
	}

	public static void fire(int actorType, boolean success) {
		for (Listener listener : listeners) {
			if (listener.isTarget(actorType)) {
				ITimer timer = listener.task.getTimer();
				if (success) {
					timer.resume();
				} else {
					timer.suspend();
				}
			}
		}
	}
}
