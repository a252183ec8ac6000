// 替身：框架 resource 模块的 Logic 注册表，读取 logic.location 下的 logic.json 与 JEXL 脚本
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.enums.Logical;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.expression.core.Delegate;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Logic注册表
 */
@Component
public class LogicMapper {

    private final ResourceLoader resourceLoader;

    private final String location;

    private final JSONObject registry;

    private final Map<String, LogicResource> resources = new ConcurrentHashMap<>();

    public LogicMapper(ResourceLoader resourceLoader, @Value("${logic.location}") String location) {
        this.resourceLoader = resourceLoader;
        this.location = location;
        this.registry = new JSONObject(read("logic.json"));
    }

    /**
     * 判断Logic是否注册
     *
     * @param logicName Logic名称
     * @return 是否注册
     */
    public boolean hasResource(String logicName) {
        return registry.has(logicName);
    }

    /**
     * 获取Logic资源
     *
     * @param logicName Logic名称
     * @return Logic资源
     */
    public LogicResource getResource(String logicName) {
        if (!hasResource(logicName)) {
            throw new ServiceException("Logic[" + logicName + "]不存在", 404, null);
        }
        return resources.computeIfAbsent(logicName, name -> {
            JSONObject entry = registry.getJSONObject(name);
            return new LogicResource(name, entry, Expression.compile(read(entry.getString("path"))));
        });
    }

    private String read(String path) {
        try {
            return resourceLoader.getResource(location + path).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("读取Logic资源失败：" + location + path, e);
        }
    }

    /**
     * Logic资源
     */
    public static class LogicResource {

        private final String name;

        private final JSONObject entry;

        private final Delegate source;

        LogicResource(String name, JSONObject entry, Delegate source) {
            this.name = name;
            this.entry = entry;
            this.source = source;
        }

        public String getPath() {
            return entry.getString("path");
        }

        public String getAlias() {
            return entry.optString("alias", name);
        }

        public boolean isCache() {
            return entry.optBoolean("cache");
        }

        public String getDataSource() {
            return entry.optString("dataSource", null);
        }

        public boolean isDeprecated() {
            return entry.optBoolean("deprecated");
        }

        public String getReplacedBy() {
            return entry.optString("replacedBy", null);
        }

        public Delegate getSource() {
            return source;
        }

        public JSONObject getJsonParams() {
            return entry.optJSONObject("params");
        }

        public String[] getPermissions() {
            return strings("permissions");
        }

        public Logical getPermissionLogic() {
            return entry.optEnum(Logical.class, "permissionLogic");
        }

        public String[] getRoles() {
            return strings("roles");
        }

        public Logical getRoleLogic() {
            return entry.optEnum(Logical.class, "roleLogic");
        }

        private String[] strings(String key) {
            JSONArray array = entry.optJSONArray(key, new JSONArray());
            return array.toList().stream().map(String::valueOf).toArray(String[]::new);
        }
    }
}
