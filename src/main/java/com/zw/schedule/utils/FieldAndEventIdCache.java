/*
 * Builds once, by reflection, a map from VehicleEvent field names to their @EventId event codes,
 * so counters can be filled by event type.
 */
package com.zw.schedule.utils;

import com.zw.schedule.annotation.*;
import com.zw.schedule.entity.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.stream.*;

public class FieldAndEventIdCache {
	private static final FieldAndEventIdCache INSTANCE = new FieldAndEventIdCache();

	/**
	 * Keyed by the class's simple name. It is filled only in the constructor and only read
	 * afterwards.
	 */
	private final Map<String, Map<String, String>> cache = new HashMap<>();

	private FieldAndEventIdCache() {
		// Only VehicleEvent is registered, and fields without @EventId are skipped.
		cache.put(VehicleEvent.class.getSimpleName(), Arrays.stream(VehicleEvent.class.getDeclaredFields())
			.filter(field -> field.isAnnotationPresent(EventId.class))
			.collect(Collectors.toMap(Field::getName, field -> field.getAnnotation(EventId.class).value())));
	}

	public static FieldAndEventIdCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null for any class name other than VehicleEvent's simple name.
	 */
	public Map<String, String> get(String className) {
		return cache.get(className);
	}
}
