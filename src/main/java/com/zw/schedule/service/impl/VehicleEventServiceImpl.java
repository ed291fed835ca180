/*
 * Counts, per vehicle, the events of the previous clock hour for one shard's vehicles and stores
 * them. It reads the shard's vehicle list from Redis, aggregates eventType counts in
 * Elasticsearch, maps each count to a VehicleEvent field through the @EventId cache, and
 * batch-replaces into MySQL. A separate call sums yesterday's hourly rows into a daily table.
 */
package com.zw.schedule.service.impl;

import com.alibaba.fastjson.*;
import com.zw.schedule.dao.mysql.*;
import com.zw.schedule.entity.*;
import com.zw.schedule.service.*;
import com.zw.schedule.utils.*;

import java.time.*;
import java.time.temporal.*;
import java.util.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.*;

@Service
public class VehicleEventServiceImpl implements VehicleEventService {
	@Autowired
	private VehicleEventDao vehicleEventDao;

	@Override
	public void addVehicleEvents(int shardingItem, LocalDateTime time) {
		// The shard list for the hour of time lives in Redis db 4. If the key is missing,
		// parseArray yields null and nothing is done.
		List<String> vids = JSON.parseArray(RedisHelper.get(RedisUtils.getShardKey(shardingItem, time), 4), String.class);
		if (vids == null) {
			return;
		}
		// For time 09:20 the window is [08:00, 09:00). The search includes the start and excludes
		// the end, so 08:59:59 counts and 09:00:00 does not.
		LocalDateTime end = time.truncatedTo(ChronoUnit.HOURS);
		LocalDateTime start = end.minusHours(1);
		// Maps field name to event code, e.g. fatigueNum to 6502.
		Map<String, String> eventIds = FieldAndEventIdCache.getInstance().get(VehicleEvent.class.getSimpleName());
		List<VehicleEvent> vehicleEvents = new ArrayList<>();
		// Only vehicles with at least one event in the window appear, so the other shard members
		// get no row.
		ElasticSearchUtil.queryVehicleEventNum(vids, start, end).forEach((vehicleId, counts) -> {
			JSONObject fields = new JSONObject();
			fields.put("vehicleId", vehicleId);
			fields.put("time", start);
			// Event types without documents become 0. For example, counts {6502=2, 6505=1} give
			// fatigue 2, phone 0, smoke 0, distract 1.
			eventIds.forEach((field, eventId) -> fields.put(field, counts.getOrDefault(eventId, 0L)));
			// fastjson matches the keys to field names and narrows the long counts to the int
			// fields.
			vehicleEvents.add(fields.toJavaObject(VehicleEvent.class));
		});
		// An empty batch is skipped because the foreach would emit no value tuples.
		if (!vehicleEvents.isEmpty()) {
			vehicleEventDao.addBatch(vehicleEvents);
		}
	}

	@Override
	public void addVehicleEventDayData() {
		// "Yesterday" is taken from the system clock and default time zone.
		vehicleEventDao.addDayData(LocalDate.now().minusDays(1));
	}
}
