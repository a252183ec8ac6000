// 替身：框架 core 模块的虚拟线程上下文
package com.af.v4.system.common.core.context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * 虚拟线程上下文
 */
public final class GlobalVisualThreadContext {

    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    private GlobalVisualThreadContext() {
    }

    /**
     * 在虚拟线程上异步执行任务
     *
     * @param supplier 任务
     * @return 任务结果
     */
    public static <T> CompletableFuture<T> runAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, EXECUTOR);
    }
}
