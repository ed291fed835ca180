/*
 * A driver's risk count within a group for a yyyyMM month.
 */
package com.zw.schedule.entity;

import lombok.*;

@Data
@AllArgsConstructor
public class DriverRisk {
	private String groupId, driver;
	private int month;
	private long riskNum;
}
