/*
 * A driver's event count within a group for a yyyyMM month.
 */
package com.zw.schedule.entity;

import lombok.*;

@Data
@AllArgsConstructor
public class DriverEvent {
	private String groupId, driver;
	private int month;
	private long eventNum;
}
