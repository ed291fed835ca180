/*
 * Hourly vehicle event counting per shard, plus yesterday's daily totals.
 */
package com.zw.schedule.service;

import java.time.*;

public interface VehicleEventService {
	void addVehicleEvents(int shardingItem, LocalDateTime time);

	void addVehicleEventDayData();
}
