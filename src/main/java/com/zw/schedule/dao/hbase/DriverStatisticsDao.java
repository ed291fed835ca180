package com.zw.schedule.dao.hbase;

import com.zw.schedule.utils.*;

import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.*;
import org.springframework.stereotype.*;

@Repository
public class DriverStatisticsDao {
	private static final byte[] MILEAGE = Bytes.toBytes("mileage");

	public double getMileage(String driver, int month) {
		double mileage = 0;
		Scan scan = new Scan().setRowPrefixFilter(Bytes.toBytes(driver + "_" + month)).addColumn(HbaseUtil.FAMILY, MILEAGE);
		for (Result result : HbaseUtil.scan("driver_travel", scan)) {
			mileage += Double.parseDouble(Bytes.toString(result.getValue(HbaseUtil.FAMILY, MILEAGE)));
		}
		return mileage;
	}
}
