/*
 * Pooled Redis access that selects a database index per call. Single commands borrow a connection,
 * run, and return it to the pool.
 */
package com.zw.schedule.utils;

import com.alibaba.fastjson.*;

import java.util.*;
import java.util.function.*;

import redis.clients.jedis.*;

public class RedisHelper {
	/**
	 * The pool is built from redis.host and redis.port when the class loads; a non-numeric port
	 * fails class initialisation.
	 */
	private static final JedisPool POOL = new JedisPool(new JedisPoolConfig(),
		PropsUtil.getValue("redis.host", "application.properties"),
		Integer.parseInt(PropsUtil.getValue("redis.port", "application.properties")));

	/**
	 * The caller owns the returned connection and must close it to give it back to the pool.
	 */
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

	/**
	 * try-with-resources returns the connection even when the command throws.
	 */
	private static <T> T call(int db, Function<Jedis, T> command) {
		try (Jedis jedis = getJedis(db)) {
			return command.apply(jedis);
		}
	}

	public static String get(String key, int db) {
		return call(db, jedis -> jedis.get(key));
	}

	/**
	 * SETEX makes the key expire after the given number of seconds.
	 */
	public static void set(String key, int seconds, String value, int db) {
		call(db, jedis -> jedis.setex(key, seconds, value));
	}

	/**
	 * Follows the SCAN cursor until the server returns the start cursor "0" again. count is only a
	 * hint per round trip, and the Set removes keys that SCAN returns more than once.
	 */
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
	 * HMGET answers in field order, so values[i] belongs to fields[i]. Missing fields give null
	 * and are left out, and each present value must be a JSON array of strings.
	 */
	public static Map<String, List<String>> hmget(String key, List<String> fields, int db) {
		List<String> values = call(db, jedis -> jedis.hmget(key, fields.toArray(new String[0])));
		Map<String, List<String>> result = new HashMap<>();
		for (int i = 0; i < fields.size(); i++) {
			if (values.get(i) != null) {
				result.put(fields.get(i), JSON.parseArray(values.get(i), String.class));
			}
		}
		return result;
	}
}
