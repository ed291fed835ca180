package com.zw.schedule.entity;

import lombok.*;

@Data
@AllArgsConstructor
public class DriverRisk {
	private String groupId;
	private String driver;
	private int month;
	private long riskNum;
}
