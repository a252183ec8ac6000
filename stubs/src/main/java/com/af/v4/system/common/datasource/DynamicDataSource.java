// 替身：框架 datasource 模块的动态数据源，只持有当前线程的数据源名称
package com.af.v4.system.common.datasource;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * 动态数据源
 */
public final class DynamicDataSource {

    private static final String DEFAULT_DATA_SOURCE = "master";

    private static final ScopedValue<String> CURRENT = ScopedValue.newInstance();

    private DynamicDataSource() {
    }

    /**
     * 获取当前数据源名称
     *
     * @return 数据源名称，未指定时为默认数据源
     */
    public static String getDataSource() {
        return CURRENT.orElse(DEFAULT_DATA_SOURCE);
    }

    /**
     * 在指定数据源下执行
     *
     * @param dataSourceName 数据源名称，为空时沿用当前数据源
     * @param supplier       业务
     * @return 业务结果
     */
    public static <T> T withDataSource(String dataSourceName, Supplier<T> supplier) {
        return ScopedValue.where(CURRENT, Objects.requireNonNullElse(dataSourceName, getDataSource())).call(supplier::get);
    }
}
