/*
 * Loads the properties file given as the first argument (or conf/magent.properties), then the task
 * objects of the XML file given as the second (or conf/magent-tasks.xml). Each object must be an
 * MtsTask, since the cast would otherwise end main.
 */
package com.telvolin.magent;

import com.telvolin.broker.loader.TaskConfigLoader;
import com.telvolin.magent.config.MagentConfig;
import com.telvolin.magent.task.MtsTask;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Starts the agent: java com.telvolin.magent.Magent [properties file] [task config file].
 */
public final class Magent {
	private static final MessageResource resource = MessageResource.getResource(Magent.class);
	private static final Logger logger = Logger.getLogger("common");

	private Magent() {
	}

	public static void main(String[] args) throws Exception {
		MagentConfig.load(args.length > 0 ? args[0] : "conf/magent.properties");
		for (Object loaded : TaskConfigLoader.load(new File(args.length > 1 ? args[1] : "conf/magent-tasks.xml"))) {
			MtsTask task = (MtsTask) loaded;
			// A task whose required member is unset is logged with that member's name and never
			// started; the loop still starts the remaining tasks.
			String missing = task.getMissingMember();
			if (missing == null) {
				task.start();
			} else {
				logger.error(resource.getBundle("task.invalid", task.getDesc(), missing));
			}
		}
	}
}
