/*
 * Starts the scheduler by loading the base and job Spring XML contexts, which set up all jobs and
 * beans.
 */
package com.zw.schedule.app;

import org.springframework.context.support.*;

public class Application {
	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("spring/spring-base.xml", "spring/spring-job.xml");
	}
}
