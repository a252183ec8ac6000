// 替身：框架 core 模块的 Spring 工具类
package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring工具类
 */
@Component
public class SpringUtils implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * 获取Bean
     *
     * @param type Bean类型
     * @return Bean
     */
    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
