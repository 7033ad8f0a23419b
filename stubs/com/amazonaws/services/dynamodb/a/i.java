// Stand-in for the AWS DynamoDBMapper (obfuscated as com.amazonaws.services.dynamodb.a.i).
// Instead of the DynamoDB service, items are kept in memory on this machine: one map per table
// name, keyed by the hash key, holding the attribute values read from the item's annotated getters
// (e, g, n). Loading fills a new item through the matching setters.
package com.amazonaws.services.dynamodb.a;

import com.amazonaws.b_2;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class i {
	/**
	 * Items live in this static map for the life of the process rather than in the DynamoDB
	 * service the AWS SDK mapper calls, so every mapper in the process shares them.
	 */
	private static final Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<String, Map<Object, Map<String, Object>>>();

	/**
	 * The client is ignored in this stub, unlike the AWS SDK mapper, which sends its calls through
	 * it.
	 */
	public i(com.amazonaws.services.dynamodb.b client) {
	}

	// load: returns null when no item has this hash key.
	public <T> T a(Class<T> clazz, Object hashKey, j config) {
		Map<String, Object> attributes;
		synchronized (tables) {
			attributes = table(clazz, config).get(hashKey);
			if (attributes == null) {
				return null;
			}
			attributes = new HashMap<String, Object>(attributes);
		}
		try {
			T item = clazz.newInstance();
			for (Method getter : clazz.getMethods()) {
				String name = attributeName(getter);
				if (name == null || !attributes.containsKey(name)) {
					continue;
				}
				Method setter = setter(clazz, getter, name);
				if (setter != null) {
					setter.invoke(item, attributes.get(name));
				}
			}
			return item;
		} catch (Exception e) {
			throw new b_2("Could not load " + clazz.getName(), e);
		}
	}

	// save: replaces the stored item with the item's non-null attributes.
	public void a(Object item, j config) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		Object hashKey = null;
		try {
			for (Method getter : item.getClass().getMethods()) {
				String name = attributeName(getter);
				if (name == null) {
					continue;
				}
				Object value = getter.invoke(item);
				if (value != null) {
					attributes.put(name, value);
				}
				if (getter.isAnnotationPresent(g.class)) {
					hashKey = value;
				}
			}
		} catch (Exception e) {
			throw new b_2("Could not save " + item.getClass().getName(), e);
		}
		if (hashKey == null) {
			throw new b_2("No hash key value on " + item.getClass().getName(), null);
		}
		synchronized (tables) {
			table(item.getClass(), config).put(hashKey, attributes);
		}
	}

	private static Map<Object, Map<String, Object>> table(Class<?> clazz, j config) {
		String tableName;
		if (config != null && config.tableNameOverride != null) {
			tableName = config.tableNameOverride.tableName;
		} else {
			tableName = clazz.getAnnotation(p.class).a();
		}
		Map<Object, Map<String, Object>> table = tables.get(tableName);
		if (table == null) {
			table = new HashMap<Object, Map<String, Object>>();
			tables.put(tableName, table);
		}
		return table;
	}

	private static String attributeName(Method getter) {
		if (getter.isAnnotationPresent(g.class)) {
			return getter.getAnnotation(g.class).a();
		} else if (getter.isAnnotationPresent(e.class)) {
			return getter.getAnnotation(e.class).a();
		} else if (getter.isAnnotationPresent(n.class)) {
			return getter.getAnnotation(n.class).a();
		}
		return null;
	}

	// The setter named after the getter (getX/isX -> setX), else after the attribute name; null
	// when there is none (e.g. a computed key).
	private static Method setter(Class<?> clazz, Method getter, String attributeName) {
		String getterName = getter.getName();
		String property = getterName.startsWith("is") ? getterName.substring(2) : getterName.substring(3);
		String[] names = {"set" + property, "set" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1)};
		for (String name : names) {
			for (Method method : clazz.getMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
					return method;
				}
			}
		}
		return null;
	}
}
