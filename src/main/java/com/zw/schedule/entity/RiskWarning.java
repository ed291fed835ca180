/*
 * A vehicle's count at one risk level, stamped with the query time.
 */
package com.zw.schedule.entity;

import java.time.*;

import lombok.*;

@Data
@AllArgsConstructor
public class RiskWarning {
	private String vehicleId;
	private int riskLevel;
	private long riskNum;
	private LocalDateTime warningTime;
}
