/*
 * Runs the monthly driver-score pipeline. It shards group ids and active drivers into Redis lists
 * for parallel workers, forwards event and risk batches to MySQL, and pulls mileage from HBase. It
 * then updates driver scores and group averages for the current month. Scores must be computed
 * before the group averages that read them.
 */
package com.zw.schedule.service.impl;

import com.alibaba.fastjson.*;
import com.zw.schedule.dao.hbase.*;
import com.zw.schedule.dao.mysql.*;
import com.zw.schedule.entity.*;
import com.zw.schedule.service.*;
import com.zw.schedule.utils.*;

import java.time.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.*;

@Service
public class DriverScoreServiceImpl implements DriverScoreService {
	@Autowired
	private DriverScoreDao driverScoreDao;
	@Autowired
	private DriverStatisticsDao driverStatisticsDao;

	/**
	 * Drivers whose id does not fully match this regex are left out of the shards.
	 */
	@Value("${driverPattern}")
	private String driverPattern;

	@Override
	public void distributeGidAndDriver(LocalDateTime time, int shardNum) {
		// Group ids come from keys named "<gid>_group_name" in Redis db 11; the id is the text
		// before the first underscore.
		List<String> gids = RedisHelper.scanKeys("*_group_name", 5000, 11).stream()
			.map(key -> key.split("_")[0]).collect(Collectors.toList());
		Pattern pattern = Pattern.compile(driverPattern);
		// Drivers with events this month in any listed group, deduplicated before matching the
		// pattern.
		List<String> drivers = ElasticSearchUtil.queryDriverEventNum(gids, time).stream().map(DriverEvent::getDriver)
			.distinct().filter(driver -> pattern.matcher(driver).matches()).collect(Collectors.toList());
		int month = Date8Utils.getMonth(time);
		// Keys look like 201906_0_shard_gid through 201906_<shardNum-1>_shard_gid.
		storeShards(gids, shardNum, month + "_%d_shard_gid");
		storeShards(drivers, shardNum, month + "_%d_shard_driver");
	}

	/**
	 * Splits ids into shardNum contiguous slices of size ids.size()/shardNum, and the last slice
	 * also takes the remainder. With 20 ids and 6 shards, shards 0-4 get 3 each and shard 5 gets
	 * 5. With fewer ids than shards, num is 0, so shard 0 gets every id and the rest get empty
	 * lists. A shardNum of 0 throws ArithmeticException. Each list is stored as JSON in db 4 and
	 * expires after 31 days.
	 */
	private void storeShards(List<String> ids, int shardNum, String keyFormat) {
		int num = ids.size() / shardNum;
		for (int i = 0; i < shardNum; i++) {
			int fromIndex = num == 0 ? (i == 0 ? 0 : ids.size()) : i * num;
			int toIndex = num == 0 || i == shardNum - 1 ? ids.size() : (i + 1) * num;
			RedisHelper.set(String.format(keyFormat, i), 31 * 24 * 3600, JSON.toJSONString(ids.subList(fromIndex, toIndex)), 4);
		}
	}

	@Override
	public void addBatchDriverEvent(List<DriverEvent> driverEvents) {
		driverScoreDao.addBatchDriverEvent(driverEvents);
	}

	@Override
	public void addBatchDriverRisk(List<DriverRisk> driverRisks) {
		driverScoreDao.addBatchDriverRisk(driverRisks);
	}

	@Override
	public void addBatchDriverTravel(DriverQuery driverQuery) {
		// Each driver triggers one HBase scan and one upsert, and the month is shared by all
		// drivers.
		for (String driver : driverQuery.getDriverIds().split(",")) {
			driverScoreDao.addDriverTravel(driverQuery.getMonth(), driver,
				driverStatisticsDao.getMileage(driver, driverQuery.getMonth()));
		}
	}

	@Override
	public void addBatchDriverScoreList(Map<String, List<String>> groupChildIds) {
		// The month comes from the current clock, not from a caller, so a run just after midnight
		// on the 1st scores the new month.
		int month = Date8Utils.getMonth(LocalDateTime.now());
		groupChildIds.forEach((groupId, childIds) -> driverScoreDao.updateDriverScore(month, groupId, childIds));
	}

	@Override
	public void addBatchDriverScore(Map<String, List<String>> groupChildIds) {
		int month = Date8Utils.getMonth(LocalDateTime.now());
		// The averages read score, so addBatchDriverScoreList must run first.
		groupChildIds.forEach((groupId, childIds) -> driverScoreDao.addGroupDriverScore(month, groupId, childIds));
	}
}
