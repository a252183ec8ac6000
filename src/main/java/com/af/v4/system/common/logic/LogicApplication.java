/*
 * Starts the Spring Boot application, scanning components in every package under com.af.v4.system,
 * not only this one.
 */
package com.af.v4.system.common.logic;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Logic服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class LogicApplication {

    public static void main(String[] args) {
        SpringApplication.run(LogicApplication.class, args);
    }
}
