/*
 * MyBatis mapper that fills zw_driver_statistics column by column and then computes driver and
 * group scores. Several writers upsert the same row, and each updates only its own columns.
 */
package com.zw.schedule.dao.mysql;

import com.zw.schedule.entity.*;

import java.util.*;

import org.apache.ibatis.annotations.*;

public interface DriverScoreDao {
	/**
	 * On a duplicate key only group_id and event_num change, so risk_num, mileage and score
	 * written by other calls are kept.
	 */
	@Insert("<script>INSERT INTO zw_driver_statistics (month, driver, group_id, event_num) VALUES"
		+ " <foreach collection='list' item='i' separator=','>(#{i.month}, #{i.driver}, #{i.groupId}, #{i.eventNum})"
		+ "</foreach> ON DUPLICATE KEY UPDATE group_id = VALUES(group_id), event_num = VALUES(event_num)</script>")
	void addBatchDriverEvent(List<DriverEvent> list);

	/**
	 * Same upsert as for events, touching only group_id and risk_num.
	 */
	@Insert("<script>INSERT INTO zw_driver_statistics (month, driver, group_id, risk_num) VALUES"
		+ " <foreach collection='list' item='i' separator=','>(#{i.month}, #{i.driver}, #{i.groupId}, #{i.riskNum})"
		+ "</foreach> ON DUPLICATE KEY UPDATE group_id = VALUES(group_id), risk_num = VALUES(risk_num)</script>")
	void addBatchDriverRisk(List<DriverRisk> list);

	/**
	 * Sets mileage alone. A row first created here has no group_id until an event or risk upsert
	 * supplies one, and until then the group-filtered score statements skip it.
	 */
	@Insert("INSERT INTO zw_driver_statistics (month, driver, mileage) VALUES (#{month}, #{driver}, #{mileage})"
		+ " ON DUPLICATE KEY UPDATE mileage = VALUES(mileage)")
	void addDriverTravel(int month, String driver, double mileage);

	/**
	 * Mileage below 100 is raised to 100 and risks weigh double. For example, events 5, risks 0,
	 * mileage 50 gives 100 - 5*100/100 = 95; events 3, risks 3, mileage 300 gives 100 - 9*100/300
	 * = 97; events 300, mileage 200 gives -50, which GREATEST lifts to 0. The IN list is groupId
	 * plus its children, or groupId alone when childIds is empty.
	 */
	@Update("<script>UPDATE zw_driver_statistics SET score = GREATEST(0, 100 - (event_num + 2 * risk_num) * 100"
		+ " / GREATEST(mileage, 100)) WHERE month = #{month} AND group_id IN (#{groupId}"
		+ "<foreach collection='childIds' item='i'>, #{i}</foreach>)</script>")
	void updateDriverScore(int month, String groupId, List<String> childIds);

	/**
	 * Writes one row per month and group with the driver count and average score over the group
	 * and its children, so it must run after updateDriverScore. For example, scores 95, 97 and 0
	 * give count 3 and average 64.
	 */
	@Insert("<script>REPLACE INTO zw_group_driver_score SELECT #{month}, #{groupId}, COUNT(*), AVG(score)"
		+ " FROM zw_driver_statistics WHERE month = #{month} AND group_id IN (#{groupId}<foreach collection='childIds' item='i'>, #{i}</foreach>)</script>")
	void addGroupDriverScore(int month, String groupId, List<String> childIds);
}
