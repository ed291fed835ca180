// Stand-in servers: HBase (its ZooKeeper also serves Elastic-Job) and Elasticsearch, tables and indices empty
import java.util.*;

import org.apache.hadoop.hbase.*;
import org.elasticsearch.cli.*;
import org.elasticsearch.common.settings.*;
import org.elasticsearch.node.*;
import org.elasticsearch.transport.*;

/**
 * Starts one ZooKeeper on port 2181, a mini HBase cluster and a single-node Elasticsearch, creates
 * their tables and mapped indices, then prints READY.
 */
public class Servers {
	public static void main(String[] args) throws Exception {
		System.setProperty("es.set.netty.runtime.available.processors", "false");
		HBaseTestingUtility hbase = new HBaseTestingUtility();
		hbase.startMiniZKCluster(1, 2181);
		hbase.startMiniHBaseCluster();
		for (String table : new String[] {"cargo_online", "cargo_alarm", "driver_travel", "risk_data"}) {
			hbase.createTable(TableName.valueOf(table), "f");
		}
		Settings settings = Settings.builder().put("path.home", hbase.getDataTestDir("es").toString())
			.put("discovery.type", "single-node").build();
		Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Terminal.DEFAULT),
			Collections.singletonList(Netty4Plugin.class), true) {
			@Override
			protected void registerDerivedNodeNameWithLogger(String nodeName) {
			}
		};
		node.start();
		for (String[] index : new String[][] {{"adas_risk", "riskLevel", "type=integer"}, {"adas_event", "eventType", "type=keyword"}}) {
			node.client().admin().indices().prepareCreate(index[0]).addMapping("_doc", "vehicleId", "type=keyword", "groupId",
				"type=keyword", "driver", "type=keyword", "time", "type=date,format=yyyy-MM-dd HH:mm:ss", index[1], index[2]).get();
		}
		System.out.println("READY");
	}
}
