/*
 * Steps of the monthly driver scoring: shard group and driver ids, upsert events, risks and
 * mileage, then score drivers before averaging groups.
 */
package com.zw.schedule.service;

import com.zw.schedule.entity.*;

import java.time.*;
import java.util.*;

public interface DriverScoreService {
	void distributeGidAndDriver(LocalDateTime time, int shardNum);

	void addBatchDriverEvent(List<DriverEvent> driverEvents);

	void addBatchDriverRisk(List<DriverRisk> driverRisks);

	void addBatchDriverTravel(DriverQuery driverQuery);

	void addBatchDriverScoreList(Map<String, List<String>> groupChildIds);

	void addBatchDriverScore(Map<String, List<String>> groupChildIds);
}
