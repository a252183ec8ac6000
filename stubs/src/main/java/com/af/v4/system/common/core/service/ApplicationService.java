// 替身：框架 core 模块的应用信息服务，环境类型取自设置 app.env-type
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 应用信息服务
 */
@Service
public class ApplicationService {

    private final EnvType envType;

    private final Map<String, Object> values;

    public ApplicationService(@Value("${app.env-type}") EnvType envType, @Value("${spring.application.name}") String applicationName) {
        this.envType = envType;
        this.values = Map.of("applicationName", applicationName, "envType", envType.name());
    }

    /**
     * 获取环境类型
     *
     * @return 环境类型
     */
    public EnvType getEnvType() {
        return envType;
    }

    /**
     * 获取交给Logic的应用信息（ENV）
     *
     * @return 应用信息
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
