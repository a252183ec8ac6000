// 替身：框架 api 模块的远程 Logic 调用接口（OpenFeign）
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 远程Logic服务
 */
public interface RemoteLogicService {

    /**
     * 调用另一实例的Logic
     *
     * @param logicName Logic名称
     * @param params    Logic参数
     * @param source    请求来源
     * @return 执行结果
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers("from-source: {source}")
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
