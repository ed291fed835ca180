/*
 * One monthly cargo report row per group; the field names are bound by CargoDao's positional
 * REPLACE.
 */
package com.zw.schedule.entity;

import lombok.*;

@Data
public class CargoMonthReportInfo {
	private String groupId, groupName;
	private int time, vehicleTotal, addNumber, deleteNumber, nerverOnlineNumber, speedNumber, tiredNumber;
	private float onlineRate, speedRate, tiredRate;
}
