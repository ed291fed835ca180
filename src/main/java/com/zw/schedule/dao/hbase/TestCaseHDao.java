/*
 * Returns every value of the data column in risk_data as a string, in row-key order.
 */
package com.zw.schedule.dao.hbase;

import com.zw.schedule.utils.*;

import java.util.*;
import java.util.stream.*;

import org.apache.hadoop.hbase.client.*;
import org.apache.hadoop.hbase.util.*;
import org.springframework.stereotype.*;

@Repository
public class TestCaseHDao {
	private static final byte[] DATA = Bytes.toBytes("data");

	public List<String> getRiskData() {
		// The scan covers the whole table and only the data column, so rows without that column
		// are not returned.
		return HbaseUtil.scan("risk_data", new Scan().addColumn(HbaseUtil.FAMILY, DATA)).stream()
			.map(result -> Bytes.toString(result.getValue(HbaseUtil.FAMILY, DATA))).collect(Collectors.toList());
	}
}
