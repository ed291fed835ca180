/*
 * Builds a monthly freight report for each organization. The job reads every organization name key
 * from Redis and decides which months to generate. For each organization and month it counts
 * vehicles and computes rates, then inserts all rows in one batch call. An organization's vehicles
 * for a month come from its current Redis set corrected by add/delete records from the relational
 * DAO. Online and alarm counts come from the HBase DAO, keyed by UUID bytes and epoch seconds. A
 * failure in any organization aborts the whole run, so nothing is inserted.
 */
package com.zw.schedule.task.elasticjob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dangdang.ddframe.job.api.ShardingContext;
import com.dangdang.ddframe.job.api.simple.SimpleJob;
import com.zw.schedule.dao.hbase.CargoHbaseDao;
import com.zw.schedule.dao.mysql.CargoDao;
import com.zw.schedule.entity.CargoMonthReportInfo;
import com.zw.schedule.utils.DateUtil;
import com.zw.schedule.utils.RedisHelper;
import com.zw.schedule.utils.UuidUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import redis.clients.jedis.Jedis;

/**
 * <p> 货运月报表job </p>
 */
public class CargoMonthReportJob implements SimpleJob {
	
	private static Logger log = LogManager.getLogger(CargoMonthReportJob.class);
	/**
	 * Prefix joined to each organization id to form the Redis set holding that organization's
	 * bound vehicle ids.
	 */
	private static final String GROUP_CARGO_KEY = "group_cargo_vehicle_";
	/**
	 * Both building and parsing of range strings use this pattern, and the fixed-position
	 * substrings in getMonthDate and setGroupMonthData depend on it.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	@Autowired
	private CargoDao cargoDao;
	@Autowired
	private CargoHbaseDao cargoHbaseDao;
	
	/**
	 * When false, execute returns at once and the job does nothing.
	 */
	@Value("${cargoMonthReportFlag}")
	private boolean cargoMonthReportFlag;
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute(ShardingContext shardingContext) {
		if (!cargoMonthReportFlag) {
			return;
		}
		
		Jedis jedis = null;
		
		try {
			//获取需要生成数据的日期范围
			List<Map> dates = getMonthDate();
			jedis = RedisHelper.getJedis(11);
			List<CargoMonthReportInfo> cargoMonthReportInfos = new ArrayList<CargoMonthReportInfo>();
			//获取所有组织
			Set<String> keys = RedisHelper.scanKeys("*_group_name", 5000, 11);
			for (String key : keys) {
				// The organization id is the text before the first underscore of a key shaped
				// <id>_group_name.
				String groupId = key.split("_")[0];
				
				String re = jedis.get(key);
				JSONObject jsonObject = JSON.parseObject(re);
				String groupName = jsonObject.getString("name");
				
				for (Map map : dates) {
					CargoMonthReportInfo cargoMonthReportInfo = setGroupMonthData(groupId, groupName, map.get("startTime").toString(), map.get("endTime").toString());
					cargoMonthReportInfos.add(cargoMonthReportInfo);
				}
			}
			
			// Rows are inserted only after every organization and month succeeded; an exception
			// from any of them jumps to the catch and none are written.
			cargoDao.insertCargoMonthData(cargoMonthReportInfos);
			log.info("定时任务生成山东月报表完成!");
		} catch (Exception e) {
			log.error("定时任务生成山东月报表错误!", e);
		} finally {
			RedisHelper.returnResource(jedis);
		}
	}
	
	private List<Map> getMonthDate() throws Exception {
		List<Map> re = new ArrayList<Map>();
		
		LocalDateTime startupTime = LocalDateTime.now();
		Map<String, String> map = new HashMap<String, String>();
		// Working from yesterday means a run on the first day of a month reports the whole month
		// just ended.
		startupTime = startupTime.minusDays(1);
		String time = startupTime.format(DateTimeFormatter.ofPattern(TIME_FORMAT));
		// substring(0, 8) keeps yyyy-MM-, so if yesterday is the 15th the range runs from the 1st
		// 00:00:00 to the 15th 23:59:59; this range is always added, with no check for stored
		// data.
		map.put("startTime", time.substring(0, 8) + "01 00:00:00");
		map.put("endTime", time.substring(0, 10) + " 23:59:59");
		re.add(map);
		
		// Looks back at most three earlier months and stops at the first that already has stored
		// rows, so only the gap of missing months just before the current one is regenerated.
		for (int i = 0; i < 3; i++) {
			startupTime = startupTime.minusMonths(1);
			// minusMonths clamps the day, for example the 31st to the 30th, and lastDayOfMonth
			// then gives the full month end for endTime.
			LocalDateTime lastDay = startupTime.with(TemporalAdjusters.lastDayOfMonth());
			String t = lastDay.format(DateTimeFormatter.ofPattern(TIME_FORMAT));
			int r = cargoDao.checkCargoMonthData(t.substring(0, 7).replace("-", ""));
			if (r > 0) {
				break;
			}
			Map <String, String> hashMap = new HashMap<String, String>();
			hashMap.put("startTime", t.substring(0, 8) + "01 00:00:00");
			hashMap.put("endTime", t.substring(0, 10) + " 23:59:59");
			
			re.add(hashMap);
		}
		
		return re;
	}

	private CargoMonthReportInfo setGroupMonthData(String groupId, String groupName, String startTime, String endTime) {
		CargoMonthReportInfo cargoMonthReportInfo = new CargoMonthReportInfo();
		// The month becomes six digits yyyyMM; it is stored as the row time and also passed to the
		// alarm queries.
		String month = startTime.substring(0, 7).replace("-", "");
		
		//组织下所有车辆
		Map<String, Set<String>> re = getCargoIds(groupId, startTime, endTime);
		Set<String> totalVehicle = re.get("total");
		List<byte[]> vids = getByteVids(totalVehicle);
		
		//总的车辆
		int total = totalVehicle.size();
		//新增车辆
		int add = re.get("add").size();
		//删除车辆
		int del = re.get("del").size();
		//在线车辆
		int online = 0;
		//超速车辆, 超时疲劳车辆
		int speed = 0, fatigue = 0;
		
		// HBase is queried only when the organization has vehicles; otherwise online, speed and
		// fatigue stay 0.
		if (vids != null && vids.size() > 0) {
			try {
				//从hbase中查询在线的车辆
				online = cargoHbaseDao.getMonthOnlineNum(UuidUtils.getBytesFromUUID(UUID.fromString(groupId)), vids, DateUtil.getStringToLong(startTime, TIME_FORMAT)/1000);
				//超速车辆
				speed = cargoHbaseDao.getAlarmVehicleNum(vids, DateUtil.getStringToLong(startTime, TIME_FORMAT)/1000, DateUtil.getStringToLong(endTime, TIME_FORMAT)/1000, 1, month);
				//超时疲劳车辆
				fatigue = cargoHbaseDao.getAlarmVehicleNum(vids, DateUtil.getStringToLong(startTime, TIME_FORMAT)/1000, DateUtil.getStringToLong(endTime, TIME_FORMAT)/1000, 2, month);
			} catch (Exception e) {
				log.error("普货报表查询数据库异常！", e);
				// Rethrowing sends the failure up to execute, which cancels the whole batch.
				throw new IllegalStateException(e);
			}
		}
		
		// Every vehicle HBase did not count as online in the month is stored as never online.
		int unOnline = total - online;
		
		cargoMonthReportInfo.setGroupId(groupId);
		cargoMonthReportInfo.setGroupName(groupName);
		cargoMonthReportInfo.setTime(Integer.parseInt(month));
		cargoMonthReportInfo.setVehicleTotal(total);
		cargoMonthReportInfo.setAddNumber(add);
		cargoMonthReportInfo.setDeleteNumber(del);
		cargoMonthReportInfo.setNerverOnlineNumber(unOnline);
		cargoMonthReportInfo.setSpeedNumber(speed);
		cargoMonthReportInfo.setTiredNumber(fatigue);
		// Each rate is a fraction of total, guarded so an empty organization gives 0; for example
		// 3 online of 12 gives 0.25.
		cargoMonthReportInfo.setOnlineRate(total == 0 ? 0 : (float) online / total);
		cargoMonthReportInfo.setSpeedRate(total == 0 ? 0 : (float) speed / total);
		cargoMonthReportInfo.setTiredRate(total == 0 ? 0 : (float) fatigue / total);
		
		return cargoMonthReportInfo;
	}
	
	/**
	 * Rebuilds membership as of startTime, then widens it with the period's changes. total is the
	 * vehicles bound at startTime plus any added or deleted between startTime and endTime. add and
	 * del are the raw period records, type 1 for added and type 3 for deleted.
	 */
	public Map<String, Set<String>> getCargoIds(String groupId, String startTime, String endTime) {
		Map<String, Set<String>> re = new HashMap<String, Set<String>>();
		
		//绑定组织关系车辆
		Set<String> nowVid = getGroupCargoVids(groupId);
		String nowTime = DateUtil.getDateToString(new Date(), null);
		//startTime到现在新增的车辆
		Set<String> startAddVids = cargoDao.getCargoRecordVids(groupId, startTime, nowTime, 1);
		//startTime到现在删除的车辆
		Set<String> startDelVids = cargoDao.getCargoRecordVids(groupId, startTime, nowTime, 3);
		
		//startTime到现在, 剔除车辆
		if (startAddVids != null && startAddVids.size() > 0) {
			// Undoing later additions and restoring later deletions gives membership at startTime;
			// this edits the set returned from Redis in place.
			nowVid.removeAll(startAddVids);
		}
		
		//startTime到现在, 加入车辆
		if (startDelVids != null && startDelVids.size() > 0) {
			nowVid.addAll(startDelVids);
		}
		
		//统计期间新增的车辆
		Set<String> addVids = cargoDao.getCargoRecordVids(groupId, startTime, endTime, 1);
		//统计期间删除的车辆
		Set<String> delVids = cargoDao.getCargoRecordVids(groupId, startTime, endTime, 3);
		
		//startTime到endTime, 加入车辆
		if (addVids != null && addVids.size() > 0) {
			// Vehicles that joined or left during the period both count toward the month's total.
			nowVid.addAll(addVids);
		}
		
		//startTime到endTime, 加入车辆
		if (delVids != null && delVids.size() > 0) {
			nowVid.addAll(delVids);
		}
		
		re.put("total", nowVid);
		re.put("add", addVids);
		re.put("del", delVids);
		
		return re;
	}
	
	/**
	 * 组织绑定的车辆
	 */
	public static Set<String> getGroupCargoVids(String... groupIds){
		Set<String> vids;
		// Prefixes the caller's array elements in place, so afterwards the passed array holds
		// Redis keys; the result is the union of those sets in Redis index 10.
		for(int i = 0; i < groupIds.length; i++) {
			groupIds[i] = GROUP_CARGO_KEY+groupIds[i];
		}
		Jedis jedis = null;
		try {
			jedis = RedisHelper.getJedis(10);
			vids = jedis.sunion(groupIds);
		} catch (Exception e) {
			log.error("获取货运车辆数据异常了", e);
			throw new IllegalStateException(e);
		} finally {
			RedisHelper.returnResource(jedis);
		}
		return vids;
	}

	private List<byte[]> getByteVids(Set<String> vids) {
		List<byte[]> v = new ArrayList<byte[]>();
		for (String vid : vids) {
			// A vid that is not a valid UUID string throws IllegalArgumentException, which reaches
			// execute and aborts the batch.
			v.add(UuidUtils.getBytesFromUUID(UUID.fromString(vid)));
		}
		return v;
	}
}
