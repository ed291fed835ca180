/*
 * One vehicle's counts of four event types for an hour starting at time. The @EventId codes let
 * the service fill each counter from eventType counts by reflection.
 */
package com.zw.schedule.entity;

import com.zw.schedule.annotation.*;

import java.time.*;

import lombok.*;

@Data
public class VehicleEvent {
	private String vehicleId;
	private LocalDateTime time;
	@EventId("6502")
	private int fatigueNum;
	@EventId("6503")
	private int phoneNum;
	@EventId("6504")
	private int smokeNum;
	@EventId("6505")
	private int distractNum;
}
