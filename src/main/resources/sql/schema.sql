CREATE DATABASE zw_schedule;
USE zw_schedule;
CREATE TABLE zw_cargo_record (group_id VARCHAR(64), vehicle_id VARCHAR(64), type INT, create_time DATETIME);
CREATE TABLE zw_cargo_month_report (group_id VARCHAR(64), group_name VARCHAR(128), time INT,
  vehicle_total INT, add_number INT, delete_number INT, nerver_online_number INT, speed_number INT, tired_number INT,
  online_rate FLOAT, speed_rate FLOAT, tired_rate FLOAT, UNIQUE KEY (group_id, time));
CREATE TABLE zw_risk_warning (vehicle_id VARCHAR(64), risk_level INT, risk_num INT, warning_time DATETIME);
CREATE TABLE zw_vehicle_event (vehicle_id VARCHAR(64), time DATETIME, fatigue_num INT, phone_num INT,
  smoke_num INT, distract_num INT, UNIQUE KEY (vehicle_id, time));
CREATE TABLE zw_vehicle_event_day (vehicle_id VARCHAR(64), time DATE, fatigue_num INT, phone_num INT,
  smoke_num INT, distract_num INT, UNIQUE KEY (vehicle_id, time));
CREATE TABLE zw_driver_statistics (month INT, driver VARCHAR(128), group_id VARCHAR(64), event_num INT DEFAULT 0,
  risk_num INT DEFAULT 0, mileage DOUBLE DEFAULT 0, score DOUBLE, UNIQUE KEY (month, driver));
CREATE TABLE zw_group_driver_score (month INT, group_id VARCHAR(64), driver_num INT, score DOUBLE,
  UNIQUE KEY (month, group_id));
