/*
 * Base class of the agent's tasks. Each task has its own timer, which AuthEvent suspends and
 * resumes, and a reflective check of required fields that Magent runs before start. The run loop
 * sleeps interval ms after every pass, whether ready() refused or a cycle ran, and only an
 * interrupt during that sleep ends the thread.
 */
package com.telvolin.magent.task;

import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.service.scheduler.ITimer;
import com.telvolin.broker.service.scheduler.TaskTimer;
import com.telvolin.magent.MessageResource;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

/**
 * A task of the agent. start runs it on its own thread: ready, prepareResource, processMain, then
 * processSuccess or processError, then release, and again after interval ms.
 */
public abstract class MtsTask {
	private static final MessageResource resource = MessageResource.getResource(MtsTask.class);
	private static final Logger logger = Logger.getLogger("common");

	@MemberField
	String desc = null;

	@MemberField
	long interval = 10 * 1000;

	private final ITimer timer = new TaskTimer();

	public abstract void processMain() throws Throwable;

	protected abstract void prepareResource() throws Throwable;

	public abstract void processSuccess();

	public abstract void processError(Throwable thw);

	protected abstract boolean ready();

	public abstract void release();

	public String getDesc() {
		return desc == null ? getClass().getSimpleName() : desc;
	}

	public final ITimer getTimer() {
		return timer;
	}

	public final boolean isValidTask() {
		return getMissingMember() == null;
	}

	/**
	 * The element name of the first nullable=false member that is not set, or null.
	 */
	public final String getMissingMember() {
		// Walks from the concrete class up to but not including MtsTask, so subclass fields are
		// checked before inherited ones and MtsTask's own fields never are.
		for (Class<?> c = getClass(); c != MtsTask.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				MemberField member = field.getAnnotation(MemberField.class);
				if (member == null || member.nullable()) continue;
				field.setAccessible(true);
				try {
					// field.get boxes a primitive, so a required int or long field is never
					// reported as missing.
					if (field.get(this) == null) {
						return member.elementName().isEmpty() ? field.getName() : member.elementName();
					}
				} catch (IllegalAccessException iae) {
					throw new IllegalStateException(iae);
				}
			}
		}
		return null;
	}

	public final void start() {
		Thread thread = new Thread(this::run, getDesc());
		thread.start();
	}

	private void run() {
		logger.info(resource.getBundle("task.start", getDesc()));
		while (true) {
			if (ready()) {
				try {
					prepareResource();
					processMain();
					processSuccess();
				} catch (Throwable thw) {
					// Catching Throwable hands Errors and runtime exceptions to processError too,
					// so one failed cycle does not end the loop.
					processError(thw);
				} finally {
					release();
				}
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException ie) {
				return;
			}
		}
	}
}
