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
		byte[] row = Bytes.add(groupId, Bytes.toBytes(startTime));
		int num = 0;
		for (Result result : HbaseUtil.scan("cargo_online", new Scan().withStartRow(row).withStopRow(row, true))) {
			for (byte[] vid : vids) {
				if (result.containsColumn(HbaseUtil.FAMILY, vid)) {
					num++;
				}
			}
		}
		return num;
	}

	public int getAlarmVehicleNum(List<byte[]> vids, long start, long end, int type, String month) {
		int num = 0;
		for (byte[] vid : vids) {
			byte[] prefix = Bytes.add(Bytes.toBytes(month), vid);
			Scan scan = new Scan().withStartRow(Bytes.add(prefix, Bytes.toBytes(start)))
				.withStopRow(Bytes.add(prefix, Bytes.toBytes(end)), true).addColumn(HbaseUtil.FAMILY, TYPE);
			if (HbaseUtil.scan("cargo_alarm", scan).stream().anyMatch(r -> Bytes.toInt(r.getValue(HbaseUtil.FAMILY, TYPE)) == type)) {
				num++;
			}
		}
		return num;
	}
}
