package com.zw.schedule.entity;

import lombok.*;

@Data
public class CargoMonthReportInfo {
	private String groupId;
	private String groupName;
	private int time;
	private int vehicleTotal;
	private int addNumber;
	private int deleteNumber;
	private int nerverOnlineNumber;
	private int speedNumber;
	private int tiredNumber;
	private float onlineRate;
	private float speedRate;
	private float tiredRate;
}
