/*
 * Holds one lazily created HBase connection and runs scans that load all results into memory.
 */
package com.zw.schedule.utils;

import java.io.*;
import java.util.*;

import org.apache.hadoop.conf.*;
import org.apache.hadoop.hbase.*;
import org.apache.hadoop.hbase.client.*;

public class HbaseUtil {
	/**
	 * Every table read or written here uses column family "f".
	 */
	public static final byte[] FAMILY = "f".getBytes();
	private static Connection connection;

	/**
	 * Synchronized, so concurrent first calls create a single connection. The ZooKeeper quorum and
	 * client port come from application.properties.
	 */
	public static synchronized Connection getConnection() throws IOException {
		if (connection == null) {
			Configuration conf = HBaseConfiguration.create();
			for (String key : new String[] {"hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort"}) {
				conf.set(key, PropsUtil.getValue(key, "application.properties"));
			}
			connection = ConnectionFactory.createConnection(conf);
		}
		return connection;
	}

	/**
	 * The table and scanner are opened and closed on each call, while the connection stays open.
	 * All rows are copied into the list, so large scans use memory in proportion. IOException is
	 * rethrown as UncheckedIOException so callers can use it inside streams.
	 */
	public static List<Result> scan(String tableName, Scan scan) {
		List<Result> results = new ArrayList<>();
		try (Table table = getConnection().getTable(TableName.valueOf(tableName));
			ResultScanner scanner = table.getScanner(scan)) {
			scanner.forEach(results::add);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return results;
	}
}
