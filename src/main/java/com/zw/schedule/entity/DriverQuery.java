/*
 * Holds comma-separated driver ids and a yyyyMM month for the mileage upsert; getInstance derives
 * the month from a timestamp.
 */
package com.zw.schedule.entity;

import com.zw.schedule.utils.*;

import java.time.*;

import lombok.*;

@Data
@AllArgsConstructor
public class DriverQuery {
	private String driverIds;
	private int month;

	public static DriverQuery getInstance(String driverIds, LocalDateTime time) {
		return new DriverQuery(driverIds, Date8Utils.getMonth(time));
	}
}
