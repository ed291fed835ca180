/*
 * Integration tests against live MySQL, Redis, HBase and a local Elasticsearch on port 9300. Each
 * test seeds data under random UUID ids so that runs do not collide, then runs a job, service or
 * DAO, and compares the stored rows as strings. One Spring context, loaded from the same XML files
 * as the application, serves all tests.
 */
package com.zw.schedule;

import static org.junit.Assert.*;

import com.alibaba.fastjson.*;
import com.zw.schedule.dao.hbase.*;
import com.zw.schedule.dao.mysql.*;
import com.zw.schedule.entity.*;
import com.zw.schedule.service.*;
import com.zw.schedule.task.elasticjob.*;
import com.zw.schedule.utils.*;

import java.net.*;
import java.time.*;
import java.util.*;
import java.util.stream.*;

import javax.sql.*;

import org.apache.hadoop.hbase.*;
import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.*;
import org.elasticsearch.action.support.WriteRequest.*;
import org.elasticsearch.client.transport.*;
import org.elasticsearch.common.settings.*;
import org.elasticsearch.common.transport.*;
import org.elasticsearch.transport.client.*;
import org.junit.*;
import org.springframework.context.*;
import org.springframework.context.support.*;
import org.springframework.jdbc.core.*;

import redis.clients.jedis.*;

public class ScheduleTest {
	/**
	 * Used only for seeding documents; the code under test uses ElasticSearchUtil's own client.
	 */
	private static final TransportClient ES = new PreBuiltTransportClient(Settings.EMPTY)
		.addTransportAddress(new TransportAddress(InetAddress.getLoopbackAddress(), 9300));
	/**
	 * The literal "01 00:00:00" in the pattern gives the start of the current month, e.g.
	 * "2019-06-01 00:00:00".
	 */
	private static final String MONTH_START = DateUtil.getDateToString(new Date(), "yyyy-MM-01 00:00:00");
	private static final LocalDateTime NOW = LocalDateTime.now();
	private static final int MONTH = Date8Utils.getMonth(NOW);
	private static ApplicationContext context;
	private static JdbcTemplate jdbc;
	private static DriverScoreService driverScoreService;

	@BeforeClass
	public static void before() {
		// Loading the job XML as well makes the job classes available as beans.
		context = new ClassPathXmlApplicationContext("spring/spring-base.xml", "spring/spring-job.xml");
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
		driverScoreService = (DriverScoreService) context.getBean("driverScoreServiceImpl");
	}

	private static String id() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Gives the 16-byte form used for HBase row keys and qualifiers.
	 */
	private static byte[] bytes(String uuid) {
		return UuidUtils.getBytesFromUUID(UUID.fromString(uuid));
	}

	/**
	 * Immediate refresh makes the document searchable before the aggregation under test runs.
	 */
	private static void index(String index, String time, String field, String id, String subField, Object value) {
		ES.prepareIndex(index, "_doc").setSource("time", time, field, id, subField, value)
			.setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
	}

	/**
	 * Writes one cell in family "f".
	 */
	private static void put(String table, byte[] row, byte[] qualifier, byte[] value) throws Exception {
		HbaseUtil.getConnection().getTable(TableName.valueOf(table))
			.put(new Put(row).addColumn(HbaseUtil.FAMILY, qualifier, value));
	}

	/**
	 * Renders each row's values in column order, e.g. "[[a, 1]]". The where text is concatenated,
	 * while args are bound as parameters.
	 */
	private static String rows(String table, String where, Object... args) {
		return jdbc.queryForList("SELECT * FROM " + table + " WHERE " + where, args).stream().map(Map::values)
			.collect(Collectors.toList()).toString();
	}

	/**
	 * Puts N copies of "v" in sort_vehicle_list (db 10, 60 s), runs DistributeVidJob, and returns
	 * the shard count followed by the size of each of six hourly shard lists.
	 */
	private static String distribute(int vehicles) {
		RedisHelper.set("sort_vehicle_list", 60, JSON.toJSONString(Collections.nCopies(vehicles, "v")), 10);
		context.getBean(DistributeVidJob.class).execute(null);
		LocalDateTime now = LocalDateTime.now();
		// It reads the same hour the job just wrote, so a run across an hour boundary would read
		// another key.
		String shards = RedisHelper.get(Date8Utils.getValToHour(now) + "_org_vid_shard_num", 4);
		for (int i = 0; i < 6; i++) {
			shards += JSON.parseArray(RedisHelper.get(RedisUtils.getShardKey(i, now), 4)).size();
		}
		return shards;
	}

	@Test
	public void vehiclesAreSplitIntoTheHoursShards() {
		// 20 vehicles in 6 shards: five shards of 3 and a last shard of 5.
		assertEquals("6333335", distribute(20));
		// 4 vehicles in 6 shards: the first shard takes all 4 and the others are empty.
		assertEquals("6400000", distribute(4));
	}

	@Test
	public void cargoMonthReportCountsTheGroupsVehiclesOfTheWindow() throws Exception {
		String gid = id(), v0 = id(), v1 = id(), v2 = id(), v3 = id();
		try (Jedis jedis = RedisHelper.getJedis(10)) {
			// v0, v1 and v3 form the group's cargo vehicle set in db 10; v2 is not a member.
			jedis.sadd("group_cargo_vehicle_" + gid, v0, v1, v3);
			jedis.select(11);
			// Db 11 supplies the group name shown in the report.
			jedis.set(gid + "_group_name", "{\"name\":\"cargo\"}");
		}
		// The first day, at midnight, of yesterday's month, so on the 1st it falls in the previous
		// month.
		LocalDateTime start = LocalDate.now().minusDays(1).withDayOfMonth(1).atStartOfDay();
		// v1 added, v2 removed in the window, v3 added after it
		jdbc.update("INSERT INTO zw_cargo_record VALUES (?, ?, 1, ?), (?, ?, 3, ?), (?, ?, 1, CURDATE())",
			gid, v1, start, gid, v2, start, gid, v3);
		// Epoch seconds become the 8-byte time part of both online and alarm keys.
		long seconds = start.atZone(ZoneId.systemDefault()).toEpochSecond();
		// Only v0 is marked online at the window start.
		put("cargo_online", Bytes.add(bytes(gid), Bytes.toBytes(seconds)), bytes(v0), bytes(v0));
		// speeding: v0, v2; fatigue: v2
		int month = Date8Utils.getMonth(start);
		// Triples of vehicle, offset in seconds, alarm type. v1's type 1 lies one second before
		// the start, and its type 3 counts as neither speeding nor fatigue.
		Object[] alarms = {v0, 0, 1, v2, 9, 1, v2, 8, 2, v1, -1, 1, v1, 9, 3};
		for (int i = 0; i < alarms.length; i += 3) {
			// Month digits as text, then vehicle bytes, then time, the layout getAlarmVehicleNum
			// scans.
			byte[] row = Bytes.add(Bytes.toBytes(month + ""), bytes((String) alarms[i]),
				Bytes.toBytes(seconds + (int) alarms[i + 1]));
			put("cargo_alarm", row, Bytes.toBytes("type"), Bytes.toBytes((int) alarms[i + 2]));
		}
		context.getBean(CargoMonthReportJob.class).execute(null);
		// Expected: 3 vehicles, 1 added, 1 deleted, 2 never online, 2 speeding, 1 fatigued, with
		// rates 1/3, 2/3 and 1/3 rounded to six places.
		String report = "[[" + gid + ", cargo, " + month + ", 3, 1, 1, 2, 2, 1, 0.333333, 0.666667, 0.333333]]";
		assertEquals(report, rows("zw_cargo_month_report", "group_id = ? AND time = ?", gid, month));
		// the vehicles can't be read: nothing is stored
		try (Jedis jedis = RedisHelper.getJedis(10)) {
			// Making the key a plain string makes set reads fail with a wrong-type error. The key
			// is deleted afterwards so no stray data stays in Redis.
			jedis.set("group_cargo_vehicle_" + gid, "");
			context.getBean(CargoMonthReportJob.class).execute(null);
			jedis.del("group_cargo_vehicle_" + gid);
		}
		assertEquals(report, rows("zw_cargo_month_report", "group_id = ? AND time = ?", gid, month));
	}

	@Test
	public void riskDataIsReadFromHbase() throws Exception {
		// A random row key that doubles as the value, so the containment check cannot match
		// another run's row.
		byte[] data = Bytes.toBytes(id());
		put("risk_data", data, Bytes.toBytes("data"), data);
		assertTrue(((TestCaseHDao) context.getBean("testCaseHDao")).getRiskData().contains(Bytes.toString(data)));
	}

	@Test
	public void riskLevelsAreCountedForTheDayOrTheLastHour() {
		String vid = id();
		// Two documents on the 6th before 23:23:10 and one on the 5th.
		for (String time : new String[] {"06 22:53:10", "06 22:20:00", "05 23:00:00"}) {
			index("adas_risk", "2019-06-" + time, "vehicleId", vid, "riskLevel", 1);
		}
		LocalDateTime time = LocalDateTime.of(2019, 6, 6, 23, 23, 10);
		// The day window from midnight of the 6th keeps 22:53:10 and 22:20:00 at level 1, a count
		// of 2.
		assertEquals("{" + vid + "={1=2}}", ElasticSearchUtil.getRiskLevelInfo(time, Arrays.asList(vid)).toString());
		((RiskWarningDao) context.getBean("riskWarningDao")).addBatch(ElasticSearchUtil.getRiskWarningInfo(
			ElasticSearchUtil.getRiskWarningSearch(time, Arrays.asList(vid), false), time));
		// The hourly window from 22:23:10 keeps only 22:53:10, a count of 1, stamped with the
		// query time.
		assertEquals("[[" + vid + ", 1, 1, 2019-06-06 23:23:10.0]]", rows("zw_risk_warning", "vehicle_id = ?", vid));
	}

	@Test
	public void shardVehiclesEventsOfThePreviousHourAndYesterdaysSumsAreStored() {
		String vid = id(), other = id();
		LocalDateTime time = LocalDateTime.of(2019, 10, 30, 9, 20);
		// Shard 2 of hour 2019103009 lists vid and a random id that has no events.
		RedisHelper.set(RedisUtils.getShardKey(2, time), 60, JSON.toJSONString(Arrays.asList(vid, id())), 4);
		// Only 08:00:00 and 08:59:59 fall in [08:00, 09:00), so the fatigue count is 2.
		for (String t : new String[] {"08:00:00", "08:59:59", "09:00:00", "07:59:59"}) {
			index("adas_event", "2019-10-30 " + t, "vehicleId", vid, "eventType", "6502");
		}
		index("adas_event", "2019-10-30 08:30:00", "vehicleId", vid, "eventType", "6505");
		// other is not in the shard list, so it gets no row.
		index("adas_event", "2019-10-30 08:30:00", "vehicleId", other, "eventType", "6502");
		VehicleEventService service = (VehicleEventService) context.getBean("vehicleEventServiceImpl");
		service.addVehicleEvents(2, time);
		// Phone and smoke are 0 because no documents of those types exist.
		assertEquals("[[" + vid + ", 2019-10-30 08:00:00.0, 2, 0, 0, 1]]",
			rows("zw_vehicle_event", "vehicle_id IN (?, ?)", vid, other));

		// Rows for other at yesterday 00:00, yesterday 23:59:59 and today 00:00; only the first
		// two belong to yesterday.
		jdbc.update("INSERT INTO zw_vehicle_event VALUES (?, CURDATE() - INTERVAL 1 DAY, 1, 2, 3, 4),"
			+ " (?, CURDATE() - INTERVAL 1 SECOND, 1, 2, 3, 4), (?, CURDATE(), 1, 2, 3, 4)", other, other, other);
		service.addVehicleEventDayData();
		// Doubling 1, 2, 3, 4 from the two rows of yesterday gives 2, 4, 6, 8.
		assertEquals("[[" + other + ", " + LocalDate.now().minusDays(1) + ", 2, 4, 6, 8]]",
			rows("zw_vehicle_event_day", "vehicle_id = ?", other));
	}

	@Test
	public void driversOfTheMonthAreShardedAndTheirCountsAndMileageStored() throws Exception {
		// A random four-digit tail keeps the 18-character driver id distinct across runs.
		String gid = id(), driver = "11010119900101" + (1000 + new Random().nextInt(9000)) + "_赵一鸣";
		try (Jedis jedis = RedisHelper.getJedis(11)) {
			// Flushing db 11 leaves exactly three group keys, so 2 shards split them 1 and 2.
			jedis.flushDB();
			jedis.mset(gid + "_group_name", "{}", id() + "_group_name", "{}", id() + "_group_name", "{}");
		}
		for (String d : new String[] {driver, driver, "110101199002020021_刘春生?"}) {
			// Two events for driver and one for a second driver that the assertion below expects
			// driverPattern to reject.
			index("adas_event", MONTH_START, "groupId", gid, "driver", d);
		}
		// One risk for driver at the month start.
		index("adas_risk", MONTH_START, "groupId", gid, "driver", driver);
		driverScoreService.distributeGidAndDriver(NOW, 2);
		assertEquals(2, JSON.parseArray(RedisHelper.get(MONTH + "_1_shard_gid", 4)).size());
		// One matching driver is fewer than 2 shards, so shard 0 holds it and shard 1 holds an
		// empty array.
		assertEquals("[\"" + driver + "\"][]", RedisHelper.get(MONTH + "_0_shard_driver", 4)
			+ RedisHelper.get(MONTH + "_1_shard_driver", 4));
		driverScoreService.addBatchDriverEvent(ElasticSearchUtil.queryDriverEventNum(Arrays.asList(gid), NOW));
		driverScoreService.addBatchDriverRisk(ElasticSearchUtil.queryDriverRiskNum(Arrays.asList(gid), NOW));
		// Days 1 and 15 match the driver_month prefix. MONTH*100-85 lands before day 1 (e.g.
		// 20190600-85 = 20190515), so the total is 12.5 + 12.5 = 25.0.
		for (int day : new int[] {MONTH * 100 + 1, MONTH * 100 + 15, MONTH * 100 - 85}) {
			put("driver_travel", Bytes.toBytes(driver + "_" + day), Bytes.toBytes("mileage"), Bytes.toBytes("12.5"));
		}
		driverScoreService.addBatchDriverTravel(DriverQuery.getInstance(driver, NOW));
		// Events 2, risks 1, mileage 25.0; score stays null because no score update has run.
		assertEquals("[[" + MONTH + ", " + driver + ", " + gid + ", 2, 1, 25.0, null]]",
			rows("zw_driver_statistics", "driver = ?", driver));
	}

	@Test
	public void scoresCoverTheGroupAndItsChildren() {
		String gid = id(), child = id();
		// under the floor of 100 km; risks count twice; below 0; another group's driver
		Object[] drivers = {gid, 5, 0, 50, child, 3, 3, 300, child, 300, 0, 200, id(), 0, 0, 0};
		// Each group of four is (group, events, risks, mileage). Drivers are named gid plus their
		// index, so LIKE gid% returns them in this order.
		for (int i = 0; i < drivers.length; i += 4) {
			// Columns: month, driver, group_id, event_num, risk_num, mileage, score.
			jdbc.update("INSERT INTO zw_driver_statistics VALUES (?, ?, ?, ?, ?, ?, NULL)", MONTH, gid + i / 4, drivers[i],
				drivers[i + 1], drivers[i + 2], drivers[i + 3]);
		}
		// Only gid has a child list, and child has no field of its own.
		RedisHelper.getJedis(4).hset("group_child_ids_" + MONTH, gid, "[\"" + child + "\"]");
		// child's missing field is left out, so the map is {gid=[child]}.
		Map<String, List<String>> groups = RedisHelper.hmget("group_child_ids_" + MONTH, Arrays.asList(gid, child), 4);
		// Scores are written before the group averages that read them.
		driverScoreService.addBatchDriverScoreList(groups);
		driverScoreService.addBatchDriverScore(groups);
		// 95 from 5*100/100, 97 from (3+2*3)*100/300, 0 from 100-150 raised to 0, and null for the
		// driver of another group, which is not updated.
		assertEquals("[95.0, 97.0, 0.0, null]", jdbc.queryForList("SELECT score FROM zw_driver_statistics WHERE driver LIKE ?"
			+ " ORDER BY driver", Double.class, gid + "%").toString());
		// Three drivers averaging (95+97+0)/3 = 64.
		assertEquals("[[" + MONTH + ", " + gid + ", 3, 64.0]]", rows("zw_group_driver_score", "group_id = ?", gid));
	}
}
