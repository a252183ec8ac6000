// 替身：框架 core 模块的环境类型
package com.af.v4.system.common.core.enums;

/**
 * 环境类型
 */
public enum EnvType {
    LOCAL, DEV, TEST, PROD
}
