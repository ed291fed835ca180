/*
 * Splits the configured vehicle id list from Redis into a fixed number of contiguous shards. It
 * writes each shard, then the shard count, back to Redis under keys derived from the run's time.
 * Every shard index from 0 to the count minus one gets a key, even when it holds no vehicles. The
 * count is written last, so a failure part-way leaves it unwritten.
 */
package com.zw.schedule.task.elasticjob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dangdang.ddframe.job.api.ShardingContext;
import com.dangdang.ddframe.job.api.simple.SimpleJob;
import com.zw.schedule.utils.Date8Utils;
import com.zw.schedule.utils.RedisHelper;
import com.zw.schedule.utils.RedisUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

/**
 * <p>Title: 定时任务. (分配车辆id)</p>
 */
public class DistributeVidJob implements SimpleJob {
    private static Logger log = LogManager.getLogger(DistributeVidJob.class);

    /**
     * Number of shards, 6 unless configured; a value of zero makes the division in execute throw,
     * and the error is only logged.
     */
    @Value("${riskWarning.sharding:6}")
    private int vehicleEventShardNumber;

    @Override
    public void execute(ShardingContext shardingContext) {
        try {
            // Captured once so every key written in this run derives from the same instant.
            LocalDateTime dateTime = LocalDateTime.now();
            //加载有效车配置表所有配置车id
            List<String> configVidList = JSON.parseArray(RedisHelper.get("sort_vehicle_list", 10), String.class);
            // Integer division gives the base slice size; with 20 vehicles and 6 shards it is 3.
            int num = configVidList.size() / vehicleEventShardNumber;
            if (num == 0) {    //车辆数小于分片数
                setVidToRedis(configVidList, dateTime);
            } else {
                setVidToRedis(configVidList, num, dateTime);
            }
            //分片数缓存到redis中
            storeOrgRiskShardNumToRedis(dateTime);
        } catch (Exception e) {
            log.error("车辆id分配失败！" , e);
        }
    }

    /**
     * 将分片数存入redis
     *
     * @param dateTime 操作时间
     */
    private void storeOrgRiskShardNumToRedis(LocalDateTime dateTime) {
        StringBuffer sb = new StringBuffer();
        // The key is the hour value of dateTime followed by _org_vid_shard_num, kept in Redis
        // index 4 like the shards.
        sb.append(Date8Utils.getValToHour(dateTime)).append("_").append("org_vid_shard_num");
        String orgVidShardKey = sb.toString();

        RedisHelper.set(orgVidShardKey, 3600, vehicleEventShardNumber + "", 4);
    }

    /**
     * 如果车辆数小于分片数的处理方式
     *
     * @param configVidList 配置车id列表
     * @param dateTime      操作时间
     */
    private void setVidToRedis(List<String> configVidList, LocalDateTime dateTime) {
        // All vehicles go to shard 0, and the other shards are written as empty JSON arrays so
        // every index still has a key.
        storeDataToRedis(RedisUtils.getShardKey(0, dateTime), configVidList);
        //其余分片
        for (int i = 1; i < vehicleEventShardNumber; i++) {
            storeDataToRedis(RedisUtils.getShardKey(i, dateTime), new ArrayList<>());
        }
    }

    /**
     * 分配车辆id到各分片的Redis中
     *
     * @param configVidList 配置车辆列表
     * @param num           每个分片的车辆数
     * @param dateTime      操作时间
     */
    private void setVidToRedis(List<String> configVidList, int num, LocalDateTime dateTime) {
        for (int i = 0; i < vehicleEventShardNumber; i++) {
            int fromIndex = i * num;
            // The last shard takes the remainder: with 20 vehicles, 6 shards and num 3, shards 0
            // to 4 get indices 0–14 and shard 5 gets 15–19, five vehicles.
            int toIndex = i == (vehicleEventShardNumber - 1) ? configVidList.size() : (i + 1) * num;
            storeDataToRedis(RedisUtils.getShardKey(i, dateTime), configVidList.subList(fromIndex, toIndex));
        }
    }

    /**
     * 存入redis
     *
     * @param key  key
     * @param datas 待存入数据
     */
    private void storeDataToRedis(String key, List<String> datas) {
        // Each shard is written as a JSON array string to Redis index 4, with the same 3600
        // argument used for the shard count.
        RedisHelper.set(key, 3600, JSONObject.toJSONString(datas), 4);
    }
}
