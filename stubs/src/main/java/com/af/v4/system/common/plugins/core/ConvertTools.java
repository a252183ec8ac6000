// 替身：框架 plugins 模块的转换工具
package com.af.v4.system.common.plugins.core;

import java.util.Base64;

/**
 * 转换工具
 */
public final class ConvertTools {

    private ConvertTools() {
    }

    /**
     * Base64编码
     *
     * @param bytes 字节
     * @return Base64文本
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
