/*
 * Sums one driver's mileage for a yyyyMM month from the driver_travel HBase table.
 */
package com.zw.schedule.dao.hbase;

import com.zw.schedule.utils.*;

import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.*;
import org.springframework.stereotype.*;

@Repository
public class DriverStatisticsDao {
	private static final byte[] MILEAGE = Bytes.toBytes("mileage");

	public double getMileage(String driver, int month) {
		// The prefix "driver_month" matches keys such as driver_20190601 and driver_20190615 for
		// month 201906, but not driver_20190515. Mileage is stored as text and parsed, so a
		// non-numeric value throws NumberFormatException.
		Scan scan = new Scan().setRowPrefixFilter(Bytes.toBytes(driver + "_" + month)).addColumn(HbaseUtil.FAMILY, MILEAGE);
		return HbaseUtil.scan("driver_travel", scan).stream()
			.mapToDouble(result -> Double.parseDouble(Bytes.toString(result.getValue(HbaseUtil.FAMILY, MILEAGE)))).sum();
	}
}
