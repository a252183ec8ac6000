// 替身：框架 resource 模块的缓存键
package com.af.v4.system.common.resource.constant;

/**
 * 缓存键
 */
public final class CacheKey {

    private CacheKey() {
    }

    /**
     * 获取Logic数据缓存键
     *
     * @param logicName Logic名称
     * @param key       键
     * @return 缓存键
     */
    public static String getLogicDataCacheKey(String logicName, String key) {
        return logicName + "-" + key;
    }
}
