package com.zw.schedule.utils;

import com.zw.schedule.annotation.*;
import com.zw.schedule.entity.*;

import java.lang.reflect.*;
import java.util.*;

/**
 * Class simple name -> (field name -> its @EventId)
 */
public class FieldAndEventIdCache {
	private static final FieldAndEventIdCache INSTANCE = new FieldAndEventIdCache();

	private final Map<String, Map<String, String>> cache = new HashMap<>();

	private FieldAndEventIdCache() {
		Map<String, String> eventIds = new HashMap<>();
		for (Field field : VehicleEvent.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(EventId.class)) {
				eventIds.put(field.getName(), field.getAnnotation(EventId.class).value());
			}
		}
		cache.put(VehicleEvent.class.getSimpleName(), eventIds);
	}

	public static FieldAndEventIdCache getInstance() {
		return INSTANCE;
	}

	public Map<String, String> get(String className) {
		return cache.get(className);
	}
}
