/*
 * Builds the hourly Redis key for a vehicle shard, e.g. hour 2019103009 and shard 2 give
 * "2019103009_2_shard_vid".
 */
package com.zw.schedule.utils;

import java.time.*;

public class RedisUtils {
	public static String getShardKey(int shardingItem, LocalDateTime time) {
		return Date8Utils.getValToHour(time) + "_" + shardingItem + "_shard_vid";
	}
}
