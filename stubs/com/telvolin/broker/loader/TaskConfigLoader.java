/*
 * Stand-in for the broker host's task loader (the host program can't be had here).
 * Reads the task config XML: registers the connection pools, sql-sets and sql-exception-filters,
 * builds each task, sets its @MemberField members from the child elements named by elementName
 * (else the field name), then calls its @ValidationMethod methods, superclass first.
 */
package com.telvolin.broker.loader;

import com.telvolin.broker.adapter.jdbc.SQLExceptionFilter;
import com.telvolin.broker.annotation.MemberField;
import com.telvolin.broker.annotation.ValidationMethod;
import com.telvolin.broker.service.pool.db.ConnectionPoolMasterService;
import com.telvolin.broker.util.jdbc.SQLSet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TaskConfigLoader {
	private static final Logger logger = Logger.getLogger("common");

	private TaskConfigLoader() {
	}

	/** Registers the resources of the config and returns the tasks whose validation passed. */
	public static List<Object> load(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		for (Element pool : children(root, "connection-pool")) {
			ConnectionPoolMasterService.getService().register(pool.getAttribute("id"), pool.getAttribute("driver"),
					pool.getAttribute("url"), pool.getAttribute("user"), pool.getAttribute("password"));
		}
		for (Element set : children(root, "sql-set")) {
			SQLSet sqlSet = SQLSet.register(set.getAttribute("name"));
			for (Element sql : children(set, "sql")) {
				sqlSet.put(sql.getAttribute("id"), sql.getTextContent().trim());
			}
		}
		for (Element filterElement : children(root, "sql-exception-filter")) {
			SQLExceptionFilter filter = SQLExceptionFilter.register(filterElement.getAttribute("name"));
			for (Element error : children(filterElement, "error")) {
				filter.put(Integer.parseInt(error.getAttribute("code")), Integer.parseInt(error.getAttribute("result")));
			}
		}
		List<Object> tasks = new ArrayList<Object>();
		for (Element task : children(root, "task")) {
			try {
				tasks.add(build(Class.forName(task.getAttribute("class")), task));
			} catch (Throwable thw) {
				logger.error("task not loaded: " + task.getAttribute("class"), thw);
			}
		}
		return tasks;
	}

	private static Object build(Class<?> type, Element element) throws Throwable {
		Object object = type.getDeclaredConstructor().newInstance();
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				MemberField member = field.getAnnotation(MemberField.class);
				List<Element> found = member == null ? null
						: children(element, member.elementName().isEmpty() ? field.getName() : member.elementName());
				if (found != null && !found.isEmpty()) {
					field.setAccessible(true);
					field.set(object, value(field.getType(), found.get(0)));
				}
			}
		}
		for (Class<?> c : hierarchy) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.isAnnotationPresent(ValidationMethod.class)) {
					method.setAccessible(true);
					try {
						method.invoke(object);
					} catch (InvocationTargetException ite) {
						throw ite.getCause();
					}
				}
			}
		}
		return object;
	}

	private static Object value(Class<?> type, Element element) throws Throwable {
		String text = element.getTextContent().trim();
		if (type == String.class) {
			return text;
		} else if (type == int.class) {
			return Integer.parseInt(text);
		} else if (type == long.class) {
			return Long.parseLong(text);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(text);
		}
		return build(type, element);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(name)) {
				found.add((Element) node);
			}
		}
		return found;
	}
}
