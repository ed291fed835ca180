/*
 * Reads cargo statistics from HBase: how many of a group's vehicles were online at one time point,
 * and how many vehicles raised a given alarm type in a time range. Row keys are concatenated byte
 * arrays, so ids must be in the same byte form used when the rows were written.
 */
package com.zw.schedule.dao.hbase;

import com.zw.schedule.utils.*;

import java.util.*;

import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.*;
import org.springframework.stereotype.*;

@Repository
public class CargoHbaseDao {
	private static final byte[] TYPE = Bytes.toBytes("type");

	public int getMonthOnlineNum(byte[] groupId, List<byte[]> vids, long startTime) {
		// The row key is the group bytes followed by the 8-byte big-endian start time, and the
		// inclusive stop row limits the scan to that one row or none.
		byte[] row = Bytes.add(groupId, Bytes.toBytes(startTime));
		// A vehicle counts when its id is a column qualifier of that row. For example, qualifiers
		// {v0} with vids v0, v1, v3 give 1.
		return HbaseUtil.scan("cargo_online", new Scan().withStartRow(row).withStopRow(row, true)).stream()
			.mapToInt(result -> (int) vids.stream().filter(vid -> result.containsColumn(HbaseUtil.FAMILY, vid)).count()).sum();
	}

	public int getAlarmVehicleNum(List<byte[]> vids, long start, long end, int type, String month) {
		// Each vehicle gets its own scan, and it counts once however many matching alarms it has.
		return (int) vids.stream().filter(vid -> {
			byte[] prefix = Bytes.add(Bytes.toBytes(month), vid);
			// Keys are month text, then vehicle id, then an 8-byte time. For non-negative times
			// big-endian longs sort numerically, so start..end (both inclusive) selects that
			// vehicle's alarms in the window.
			Scan scan = new Scan().withStartRow(Bytes.add(prefix, Bytes.toBytes(start)))
				.withStopRow(Bytes.add(prefix, Bytes.toBytes(end)), true).addColumn(HbaseUtil.FAMILY, TYPE);
			// The type cell is read as a 4-byte int, so it must have been written with
			// Bytes.toBytes(int).
			return HbaseUtil.scan("cargo_alarm", scan).stream()
				.anyMatch(result -> Bytes.toInt(result.getValue(HbaseUtil.FAMILY, TYPE)) == type);
		}).count();
	}
}
