// 替身：框架 core 模块的全局信号量
package com.af.v4.system.common.core.context;

import java.util.concurrent.Semaphore;

/**
 * 全局信号量
 */
public final class GlobalSemaphore {

    /**
     * IO任务信号量
     */
    public static final Semaphore IO_SEMAPHORE = new Semaphore(100);

    private GlobalSemaphore() {
    }
}
