// 替身：框架 redis 模块的 Redis 服务，基于 Spring Data Redis
package com.af.v4.system.common.redis;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis服务
 */
@Service
public class RedisService {

    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 删除键
     *
     * @param key 键
     */
    public void delete(String key) {
        redisTemplate.delete(key);
    }

    /**
     * 用SCAN删除匹配的键
     *
     * @param pattern 匹配模式
     */
    public void deleteKeysByPatternSafely(String pattern) {
        try (Cursor<String> cursor = redisTemplate.scan(ScanOptions.scanOptions().match(pattern).build())) {
            cursor.forEachRemaining(redisTemplate::delete);
        }
    }
}
