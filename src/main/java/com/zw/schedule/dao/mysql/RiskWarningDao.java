/*
 * MyBatis mapper storing per-vehicle, per-risk-level counts.
 */
package com.zw.schedule.dao.mysql;

import com.zw.schedule.entity.*;

import java.util.*;

import org.apache.ibatis.annotations.*;

public interface RiskWarningDao {
	/**
	 * The values are positional, and the list must be non-empty for valid SQL.
	 */
	@Insert("<script>INSERT INTO zw_risk_warning VALUES <foreach collection='list' item='i' separator=','>"
		+ "(#{i.vehicleId}, #{i.riskLevel}, #{i.riskNum}, #{i.warningTime})</foreach></script>")
	void addBatch(List<RiskWarning> list);
}
