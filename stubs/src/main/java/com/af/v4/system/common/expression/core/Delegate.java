// 替身：框架 expression 模块编译后的脚本
package com.af.v4.system.common.expression.core;

import org.apache.commons.jexl3.JexlScript;

/**
 * 编译后的脚本
 *
 * @param script JEXL脚本
 */
public record Delegate(JexlScript script) {
}
