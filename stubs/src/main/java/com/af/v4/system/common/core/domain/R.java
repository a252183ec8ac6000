// 替身：框架 core 模块的统一响应体
package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import java.util.Map;
import org.json.JSONObject;

/**
 * 响应信息主体
 */
public class R<T> {

    /**
     * 成功状态码
     */
    private static final int SUCCESS = 200;

    private int code;

    private String msg;

    private T data;

    /**
     * 成功响应
     *
     * @param data 数据
     * @return 响应体
     */
    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.code = SUCCESS;
        r.msg = "操作成功";
        r.data = data;
        return r;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 解析响应数据
     *
     * @return 成功时的数据
     */
    public JSONObject parseResponseJson() {
        if (code != SUCCESS) {
            throw new ServiceException(msg, code, null);
        }
        return new JSONObject((Map<?, ?>) data);
    }
}
