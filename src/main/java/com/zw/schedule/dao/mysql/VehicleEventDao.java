/*
 * MyBatis mapper for hourly vehicle event counts and their daily totals.
 */
package com.zw.schedule.dao.mysql;

import com.zw.schedule.entity.*;

import java.time.*;
import java.util.*;

import org.apache.ibatis.annotations.*;

public interface VehicleEventDao {
	/**
	 * REPLACE lets a rerun for the same vehicle and hour overwrite the earlier row.
	 */
	@Insert("<script>REPLACE INTO zw_vehicle_event VALUES <foreach collection='list' item='i' separator=','>"
		+ "(#{i.vehicleId}, #{i.time}, #{i.fatigueNum}, #{i.phoneNum}, #{i.smokeNum}, #{i.distractNum})</foreach></script>")
	void addBatch(List<VehicleEvent> list);

	/**
	 * DATE(time) keeps rows from 00:00:00 to 23:59:59 of the day. Each vehicle's four counters are
	 * summed into one day row.
	 */
	@Insert("REPLACE INTO zw_vehicle_event_day SELECT vehicle_id, #{day}, SUM(fatigue_num), SUM(phone_num),"
		+ " SUM(smoke_num), SUM(distract_num) FROM zw_vehicle_event WHERE DATE(time) = #{day} GROUP BY vehicle_id")
	void addDayData(LocalDate day);
}
