/*
 * Runs two-level terms aggregations on Elasticsearch and turns them into maps or entity lists.
 * Every query filters documents by a list of ids in one field and by a [start, end) time range,
 * then counts documents per id and per value of a second field. The public methods only choose the
 * index, fields and window, and then flatten the nested counts into RiskWarning, DriverEvent or
 * DriverRisk rows. A single transport client is built from application.properties when the class
 * loads.
 */
package com.zw.schedule.utils;

import com.zw.schedule.entity.*;

import java.net.*;
import java.time.*;
import java.time.format.*;
import java.time.temporal.*;
import java.util.*;

import org.elasticsearch.action.search.*;
import org.elasticsearch.client.transport.*;
import org.elasticsearch.common.settings.*;
import org.elasticsearch.common.transport.*;
import org.elasticsearch.index.query.*;
import org.elasticsearch.search.aggregations.*;
import org.elasticsearch.search.aggregations.bucket.terms.*;
import org.elasticsearch.transport.client.*;

public class ElasticSearchUtil {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern(Date8Utils.DATE_TIME_FORMAT);
	/**
	 * es.host must be "host:port". A value without a colon makes the port lookup throw during
	 * class initialisation.
	 */
	private static final String[] HOST = PropsUtil.getValue("es.host", "application.properties").split(":");
	private static final TransportClient CLIENT = new PreBuiltTransportClient(Settings.builder()
		.put("cluster.name", PropsUtil.getValue("es.cluster.name", "application.properties")).build())
		.addTransportAddress(new TransportAddress(new InetSocketAddress(HOST[0], Integer.parseInt(HOST[1]))));

	/**
	 * Size 0 returns no hits, only aggregations. Each aggregation is named after its field so that
	 * counts can find it again. Up to 10000 buckets are kept per level, so ids beyond that are
	 * dropped from the result.
	 */
	private static SearchResponse search(String index, String field, List<String> ids, String subField,
		LocalDateTime start, LocalDateTime end) {
		return CLIENT.prepareSearch(index).setSize(0)
			.setQuery(QueryBuilders.boolQuery().filter(QueryBuilders.termsQuery(field, ids))
				.filter(QueryBuilders.rangeQuery("time").gte(start.format(FORMAT)).lt(end.format(FORMAT))))
			.addAggregation(AggregationBuilders.terms(field).field(field).size(10000)
				.subAggregation(AggregationBuilders.terms(subField).field(subField).size(10000)))
			.get();
	}

	/**
	 * Builds id -> (sub value -> document count). For example, two events of type 6502 and one of
	 * 6505 for vehicle A give {A={6502=2, 6505=1}}. Ids with no matching documents have no bucket
	 * and so no entry.
	 */
	private static Map<String, Map<String, Long>> counts(SearchResponse response, String field, String subField) {
		Map<String, Map<String, Long>> counts = new HashMap<>();
		for (Terms.Bucket bucket : response.getAggregations().<Terms>get(field).getBuckets()) {
			Map<String, Long> subCounts = new HashMap<>();
			for (Terms.Bucket subBucket : bucket.getAggregations().<Terms>get(subField).getBuckets()) {
				subCounts.put(subBucket.getKeyAsString(), subBucket.getDocCount());
			}
			counts.put(bucket.getKeyAsString(), subCounts);
		}
		return counts;
	}

	/**
	 * With today set, the window runs from midnight of time's day up to time; otherwise it is the
	 * hour before time. At 23:23:10 that is [00:00:00, 23:23:10) or [22:23:10, 23:23:10).
	 */
	public static SearchResponse getRiskWarningSearch(LocalDateTime time, List<String> vids, boolean today) {
		LocalDateTime start = today ? time.truncatedTo(ChronoUnit.DAYS) : time.minusHours(1);
		return search("adas_risk", "vehicleId", vids, "riskLevel", start, time);
	}

	/**
	 * Builds one output row from an id, a sub value and its count.
	 */
	private interface Row<T> {
		T of(String id, String subId, long num);
	}

	/**
	 * Flattens the nested counts into one row per (id, sub value) pair, in HashMap iteration
	 * order.
	 */
	private static <T> List<T> rows(Map<String, Map<String, Long>> counts, Row<T> row) {
		List<T> rows = new ArrayList<>();
		counts.forEach((id, subCounts) -> subCounts.forEach((subId, num) -> rows.add(row.of(id, subId, num))));
		return rows;
	}

	/**
	 * The riskLevel bucket key is parsed as an int, so a non-numeric level throws
	 * NumberFormatException.
	 */
	public static List<RiskWarning> getRiskWarningInfo(SearchResponse response, LocalDateTime time) {
		return rows(counts(response, "vehicleId", "riskLevel"),
			(vid, level, num) -> new RiskWarning(vid, Integer.parseInt(level), num, time));
	}

	/**
	 * Counts per vehicle and risk level from midnight of date up to date.
	 */
	public static Map<String, Map<String, Long>> getRiskLevelInfo(LocalDateTime date, List<String> vids) {
		return counts(getRiskWarningSearch(date, vids, true), "vehicleId", "riskLevel");
	}

	public static Map<String, Map<String, Long>> queryVehicleEventNum(List<String> vids, LocalDateTime start,
		LocalDateTime end) {
		return counts(search("adas_event", "vehicleId", vids, "eventType", start, end), "vehicleId", "eventType");
	}

	public static List<DriverEvent> queryDriverEventNum(List<String> gids, LocalDateTime time) {
		return rows(queryDriverNum("adas_event", gids, time),
			(gid, driver, num) -> new DriverEvent(gid, driver, Date8Utils.getMonth(time), num));
	}

	public static List<DriverRisk> queryDriverRiskNum(List<String> gids, LocalDateTime time) {
		return rows(queryDriverNum("adas_risk", gids, time),
			(gid, driver, num) -> new DriverRisk(gid, driver, Date8Utils.getMonth(time), num));
	}

	/**
	 * The window runs from the first day of time's month at 00:00 up to time, which gives
	 * month-to-date counts per group and driver.
	 */
	private static Map<String, Map<String, Long>> queryDriverNum(String index, List<String> gids, LocalDateTime time) {
		return counts(search(index, "groupId", gids, "driver", time.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS), time),
			"groupId", "driver");
	}
}
