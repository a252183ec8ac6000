// 替身：框架 resource 模块的插件注册表
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.plugins.core.ConvertTools;
import java.util.Map;
import org.springframework.stereotype.Component;

/**
 * 插件注册表
 */
@Component
public class PluginMapper {

    /**
     * 获取按名称交给Logic的插件
     *
     * @return 插件
     */
    public Map<String, Object> getPluginMap() {
        return Map.of("ConvertTools", ConvertTools.class);
    }
}
