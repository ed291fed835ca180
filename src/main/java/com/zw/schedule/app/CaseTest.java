/*
 * JUnit tests that start a Spring context from an XML file before each test, fetch DAO and service
 * beans from it by name, and drive scheduling jobs against HBase, Elasticsearch, Redis and the
 * MySQL-backed risk warning DAO. Each test body runs between `before`, which builds a fresh
 * context and fills the bean fields, and `after`, which closes it, so no bean state carries over
 * between tests. Several driver tests share one flow: read a JSON array of ids from a Redis key,
 * query Elasticsearch for the current time, and hand any results to `DriverScoreService` for batch
 * saving. The final test filters sample card-number and name pairs with a regex taken from the
 * properties file.
 */
package com.zw.schedule.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.schedule.dao.hbase.DriverStatisticsDao;
import com.zw.schedule.dao.hbase.TestCaseHDao;
import com.zw.schedule.dao.mysql.RiskWarningDao;
import com.zw.schedule.entity.DriverEvent;
import com.zw.schedule.entity.DriverQuery;
import com.zw.schedule.entity.DriverRisk;
import com.zw.schedule.entity.RiskWarning;
import com.zw.schedule.entity.VehicleEvent;
import com.zw.schedule.service.DriverScoreService;
import com.zw.schedule.service.VehicleEventService;
import com.zw.schedule.utils.CosUtil;
import com.zw.schedule.utils.Date8Utils;
import com.zw.schedule.utils.ElasticSearchUtil;
import com.zw.schedule.utils.FieldAndEventIdCache;
import com.zw.schedule.utils.PropsUtil;
import com.zw.schedule.utils.RedisHelper;
import com.zw.schedule.utils.StrUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CaseTest {
    /**
     * Declared as the interface type, so `after` must cast it back to the concrete class before it
     * can call `close`.
     */
    private ApplicationContext context;

    private static Logger logger = LogManager.getLogger(CaseTest.class);

    private TestCaseHDao testCaseHDao;

    private VehicleEventService vehicleEventService;

    private RiskWarningDao riskWarningDao;

    private DriverScoreService driverScoreService;

    private DriverStatisticsDao driverStatisticsDao;

    /**
     * A new context is built for every test. Beans are looked up by string name and cast, so a
     * renamed bean or a changed type fails here with an exception before any test body runs.
     */
    @Before
    public void before() {
        logger.info("初始化sprig容器");
        context = new ClassPathXmlApplicationContext("spring/spring-base.xml");

        logger.info("初始化service对象");
        this.testCaseHDao = (TestCaseHDao) context.getBean("testCaseHDao");
        this.vehicleEventService = (VehicleEventService) context.getBean("vehicleEventServiceImpl");
        this.riskWarningDao = (RiskWarningDao)context.getBean("riskWarningDao");
        this.driverScoreService = (DriverScoreService)context.getBean("driverScoreServiceImpl");
        this.driverStatisticsDao = (DriverStatisticsDao)context.getBean("driverStatisticsDao");
    }

    /**
     * Closing shuts down the context built in `before`. Without this, each test would leave its
     * context open.
     */
    @After
    public void after() {
        ((ClassPathXmlApplicationContext) context).close();
    }

    @Test
    public void testHbaseEnv() {
        List<String> datas = testCaseHDao.getRiskData();
        // `get(0)` throws `IndexOutOfBoundsException` when the DAO returns an empty list, so this
        // test needs at least one row in HBase.
        logger.error(JSONObject.toJSON(datas.get(0)));
    }

    @Test
    public void testAddVehicleEventDay() {
        vehicleEventService.addVehicleEventDayData();
    }

    @Test
    public void testEs() {
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(Date8Utils.DATE_TIME_FORMAT);
        // The literal must match `Date8Utils.DATE_TIME_FORMAT`, or `parse` throws
        // `DateTimeParseException`. The same holds for the fixed timestamps in the later tests.
        LocalDateTime date = LocalDateTime.parse("2019-04-29 21:32:57", dateFormat);
        List<String> vids = new ArrayList<>();
        Date8Utils.printData(date);
        vids.add("fd441537-7660-4f72-bfcb-f19406973064");

        logger.error(JSONObject.toJSON(ElasticSearchUtil.getRiskLevelInfo(date, vids)));
    }

    @Test
    public void testAnnotation() {

        Class cls = VehicleEvent.class;

        // The cache is keyed by the class's simple name.
        Map<String,String> eventIds = FieldAndEventIdCache.getInstance().get(cls.getSimpleName());

        logger.error(JSONObject.toJSON(eventIds));
    }

    @Test
    public void testAddVehicleEvent() {
        LocalDateTime dateTime = LocalDateTime.parse("2019-10-30 09:00:00",
            DateTimeFormatter.ofPattern(Date8Utils.DATE_TIME_FORMAT));
        vehicleEventService.addVehicleEvents(2, dateTime);
    }

    @Test
    public void testData2() {
        List<String> vehicleIds = new ArrayList<>();

        vehicleIds.add("deede494-9d27-4131-a88a-f06f830317a0");
        vehicleIds.add("a945988d-d300-4ff7-9f92-08532462abb8");
        vehicleIds.add("bbd0dd85-30cf-4b31-bb45-fd9e1a9e8de3");

        LocalDateTime timeNow = LocalDateTime.parse("2019-06-06 23:23:10", DateTimeFormatter.ofPattern(Date8Utils.DATE_TIME_FORMAT));

        // The search is built from the fixed time and the three vehicle ids. The response is then
        // turned into `RiskWarning` entities against the same `timeNow`, and those are written in
        // one batch.
        SearchResponse searchResponse = ElasticSearchUtil
            .getRiskWarningSearch(timeNow, vehicleIds, true);

        List<RiskWarning> riskWarningList = ElasticSearchUtil.getRiskWarningInfo(searchResponse, timeNow);

        this.riskWarningDao.addBatch(riskWarningList);
    }

    @Test
    public void testDriverScoreInfo() {
        this.driverScoreService.distributeGidAndDriver(LocalDateTime.now(), 1);
    }
    @Test
    public void testDriverEvent() {
        // The Redis value is a JSON array of group ids. When the key is blank, nothing is queried
        // or written, and the same holds for the risk test below.
        String gidStr = RedisHelper.get("202009_0_shard_gid", 4);
        if(StrUtil.isNotBlank(gidStr)) {
            List<String> gidList = JSON.parseArray(gidStr, String.class);
            List<DriverEvent> driverEvents = ElasticSearchUtil.queryDriverEventNum(gidList, LocalDateTime.now());
            // The batch insert is skipped when Elasticsearch returns no events, so the service is
            // never called with an empty list.
            if(CosUtil.isNotEmpty(driverEvents)) {
                this.driverScoreService.addBatchDriverEvent(driverEvents);
            }
        }
    }


    @Test
    public void testDriverRisk() {
        String gidStr = RedisHelper.get("202009_0_shard_gid", 4);
        if(StrUtil.isNotBlank(gidStr)) {
            List<String> gidList = JSON.parseArray(gidStr, String.class);
            List<DriverRisk> driverRisks = ElasticSearchUtil.queryDriverRiskNum(gidList, LocalDateTime.now());
            if(CosUtil.isNotEmpty(driverRisks)) {
                this.driverScoreService.addBatchDriverRisk(driverRisks);
            }
        }
    }

    @Test
    public void testDriverTravel() {
        String driverStr = RedisHelper.get("202009_0_shard_driver", 4);
        if(StrUtil.isNotBlank(driverStr)) {
            LocalDateTime nowMonthTime = LocalDateTime.now();
            List<String> driverList = JSON.parseArray(driverStr, String.class);
            // The driver ids are joined into one comma-separated string before the query is built.
            // For example, ["a","b"] becomes "a,b".
            DriverQuery driverQuery = DriverQuery.getInstance(Strings.join(driverList, ","), nowMonthTime);
            this.driverScoreService.addBatchDriverTravel(driverQuery);
        }
    }

    @Test
    public void testGroupDriverScore() {
        String gidStr = RedisHelper.get("202009_0_shard_gid", 4);
        List<String> groupIds = JSONArray.parseArray(gidStr, String.class);
        // Reads the hash fields named by the group ids from one hash key. The result maps each
        // group id to its list of child ids.
        Map<String, List<String>> datas =  RedisHelper.hmget("group_child_ids_202009",
            groupIds, 4);

        this.driverScoreService.addBatchDriverScore(datas);
    }

    @Test
    public void testGroupDriverScoreList() {
        // This test does the same Redis reads as the one above but calls the list variant of the
        // score service.
        String gidStr = RedisHelper.get("202009_0_shard_gid", 4);
        List<String> groupIds = JSONArray.parseArray(gidStr, String.class);
        Map<String, List<String>> datas =  RedisHelper.hmget("group_child_ids_202009",
            groupIds, 4);

        this.driverScoreService.addBatchDriverScoreList(datas);
    }

    @Test
    public void testPattern() {
        // The regex is configured under `driverPattern` in application.properties, so which sample
        // entries pass depends on that setting.
        String value = PropsUtil.getValue("driverPattern", "application.properties");

        Pattern cardNumAndNamPattern = Pattern.compile(value);

        // card number and name pairs, some names carrying stray characters
        List<String> list1 = Arrays.asList(("11010119900101001X_赵一鸣,110101199002020021_刘春生?,110101199003030032_陈立新-," +
                "110101199004040043_周文  斌,110101199005050054_吴!!~~国庆").split(","));

        // `matches()` requires the whole entry to match the pattern, not just a substring. An
        // entry with stray characters is only dropped if the configured pattern rejects them.
        List<String> data = list1.stream().filter(cardNumber -> cardNumAndNamPattern.matcher(cardNumber).matches())
                .collect(Collectors.toList());

        // Each entry that survives the filter is printed to standard output rather than asserted.
        data.stream().forEach(result -> System.out.println(result));

    }

}
