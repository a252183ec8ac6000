// 替身：框架 expression 模块的表达式引擎，交给 Apache Commons JEXL 3 执行
package com.af.v4.system.common.expression;

import com.af.v4.system.common.expression.core.Delegate;
import java.util.Map;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * 表达式引擎
 */
public final class Expression {

    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).create();

    private Expression() {
    }

    /**
     * 编译脚本
     *
     * @param source 脚本文本
     * @return 编译后的脚本
     */
    public static Delegate compile(String source) {
        return new Delegate(ENGINE.createScript(source));
    }

    /**
     * 执行脚本文本
     */
    public static Object run(String source, Map<String, Object> map) {
        return run(compile(source), map);
    }

    /**
     * 执行编译后的脚本
     */
    public static Object run(Delegate delegate, Map<String, Object> map) {
        return delegate.script().execute(new MapContext(map));
    }
}
