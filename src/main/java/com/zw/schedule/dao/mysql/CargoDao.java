/*
 * MyBatis mapper for the monthly cargo report: it checks for existing rows, lists vehicles by
 * record type, and stores report rows.
 */
package com.zw.schedule.dao.mysql;

import com.zw.schedule.entity.*;

import java.util.*;

import org.apache.ibatis.annotations.*;

public interface CargoDao {
	/**
	 * A non-zero count means report rows already exist for that yyyyMM month.
	 */
	@Select("SELECT COUNT(*) FROM zw_cargo_month_report WHERE time = #{month}")
	int checkCargoMonthData(String month);

	/**
	 * DISTINCT returns each vehicle once even with several records, and BETWEEN includes both
	 * bounds.
	 */
	@Select("SELECT DISTINCT vehicle_id FROM zw_cargo_record WHERE group_id = #{groupId} AND type = #{type}"
		+ " AND create_time BETWEEN #{startTime} AND #{endTime}")
	Set<String> getCargoRecordVids(String groupId, String startTime, String endTime, int type);

	/**
	 * The values are positional and must follow the table's column order. REPLACE overwrites rows
	 * that collide on a unique key, and the list must be non-empty because the foreach emits no
	 * tuples for an empty one.
	 */
	@Insert("<script>REPLACE INTO zw_cargo_month_report VALUES <foreach collection='list' item='i' separator=','>"
		+ "(#{i.groupId}, #{i.groupName}, #{i.time}, #{i.vehicleTotal}, #{i.addNumber}, #{i.deleteNumber},"
		+ " #{i.nerverOnlineNumber}, #{i.speedNumber}, #{i.tiredNumber}, #{i.onlineRate}, #{i.speedRate}, #{i.tiredRate})"
		+ "</foreach></script>")
	void insertCargoMonthData(List<CargoMonthReportInfo> list);
}
