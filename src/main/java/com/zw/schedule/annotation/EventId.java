/*
 * Runtime field annotation; it holds the event code that reflection maps each counter field to.
 */
package com.zw.schedule.annotation;

import java.lang.annotation.*;

/**
 * The adas_event eventType that the field counts
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EventId {
	String value();
}
