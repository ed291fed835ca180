package com.zw.schedule.utils;

import com.alibaba.fastjson.*;

import java.util.*;

import redis.clients.jedis.*;

public class RedisHelper {
	private static final String CONFIG = "application.properties";

	private static final JedisPool POOL = new JedisPool(new JedisPoolConfig(), PropsUtil.getValue("redis.host", CONFIG),
		Integer.parseInt(PropsUtil.getValue("redis.port", CONFIG)));

	public static Jedis getJedis(int db) {
		Jedis jedis = POOL.getResource();
		jedis.select(db);
		return jedis;
	}

	public static void returnResource(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	public static String get(String key, int db) {
		try (Jedis jedis = getJedis(db)) {
			return jedis.get(key);
		}
	}

	public static void set(String key, int seconds, String value, int db) {
		try (Jedis jedis = getJedis(db)) {
			jedis.setex(key, seconds, value);
		}
	}

	public static Set<String> scanKeys(String pattern, int count, int db) {
		Set<String> keys = new HashSet<>();
		ScanParams params = new ScanParams().match(pattern).count(count);
		try (Jedis jedis = getJedis(db)) {
			String cursor = ScanParams.SCAN_POINTER_START;
			do {
				ScanResult<String> result = jedis.scan(cursor, params);
				keys.addAll(result.getResult());
				cursor = result.getStringCursor();
			} while (!ScanParams.SCAN_POINTER_START.equals(cursor));
		}
		return keys;
	}

	/**
		* @return field -> its JSON array value; fields without a value are left out
		*/
	public static Map<String, List<String>> hmget(String key, List<String> fields, int db) {
		Map<String, List<String>> result = new HashMap<>();
		try (Jedis jedis = getJedis(db)) {
			List<String> values = jedis.hmget(key, fields.toArray(new String[0]));
			for (int i = 0; i < fields.size(); i++) {
				if (values.get(i) != null) {
					result.put(fields.get(i), JSON.parseArray(values.get(i), String.class));
				}
			}
		}
		return result;
	}
}
