// 替身：登录认证服务，登录用户的权限和角色取自设置 auth.permissions、auth.roles（默认没有）
package com.af.v4.system.common.security.auth;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.SpringUtils;
import java.util.Arrays;
import java.util.List;
import org.springframework.core.env.Environment;

/**
 * 权限验证工具
 */
public final class AuthUtil {

    private AuthUtil() {
    }

    /**
     * 验证用户具有全部权限
     */
    public static void checkPermiAnd(String... permissions) {
        check(granted("auth.permissions").containsAll(List.of(permissions)), permissions);
    }

    /**
     * 验证用户具有其中一个权限
     */
    public static void checkPermiOr(String... permissions) {
        check(Arrays.stream(permissions).anyMatch(granted("auth.permissions")::contains), permissions);
    }

    /**
     * 验证用户具有全部角色
     */
    public static void checkRoleAnd(String... roles) {
        check(granted("auth.roles").containsAll(List.of(roles)), roles);
    }

    /**
     * 验证用户具有其中一个角色
     */
    public static void checkRoleOr(String... roles) {
        check(Arrays.stream(roles).anyMatch(granted("auth.roles")::contains), roles);
    }

    private static List<String> granted(String key) {
        return List.of(SpringUtils.getBean(Environment.class).getProperty(key, String[].class, new String[0]));
    }

    private static void check(boolean granted, String... required) {
        if (!granted) {
            throw new ServiceException("没有访问权限：" + String.join(",", required), 403, null);
        }
    }
}
