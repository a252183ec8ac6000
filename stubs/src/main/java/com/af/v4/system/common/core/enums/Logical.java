// 替身：框架 core 模块的权限组合方式
package com.af.v4.system.common.core.enums;

/**
 * 权限组合方式
 */
public enum Logical {
    AND, OR
}
