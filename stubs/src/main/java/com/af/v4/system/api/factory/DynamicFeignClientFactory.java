// 替身：框架 api 模块的动态 Feign 客户端工厂，服务名即 host:port，代替服务发现
package com.af.v4.system.api.factory;

import feign.Feign;
import feign.jackson.JacksonDecoder;
import org.springframework.stereotype.Component;

/**
 * 动态Feign客户端工厂
 */
@Component
public class DynamicFeignClientFactory<T> {

    /**
     * 获取指定服务的Feign客户端
     *
     * @param clientClass 客户端接口
     * @param serviceName 服务名称（host:port）
     * @return Feign客户端
     */
    public T getFeignClient(Class<T> clientClass, String serviceName) {
        return Feign.builder().decoder(new JacksonDecoder()).target(clientClass, "http://" + serviceName);
    }
}
