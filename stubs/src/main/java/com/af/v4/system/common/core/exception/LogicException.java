// 替身：框架 core 模块的 Logic 异常
package com.af.v4.system.common.core.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic执行异常
 */
public class LogicException extends ServiceException {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicException.class);

    /**
     * 消息取最底层Logic异常的，没有时取原始异常的
     */
    public LogicException(Exception ex, Integer code, String logicName, String logicParams, String logicPath, LogicException original) {
        this(original != null ? original.getMessage() : ex.getMessage(), code, ex, logicName, logicParams, logicPath);
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath, LogicException original) {
        this(message, code, ex, logicName, logicParams, logicPath);
    }

    public LogicException(String message, Integer code, Exception ex, String logicName, String logicParams, String logicPath) {
        super(message, code, ex);
        LOGGER.error("Logic[{}]执行出错，路径：{}，参数：{}，错误：{}", logicName, logicPath, logicParams, message);
    }
}
