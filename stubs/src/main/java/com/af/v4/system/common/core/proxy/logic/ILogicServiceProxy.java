// 替身：框架 core 模块的 Logic 服务代理接口
package com.af.v4.system.common.core.proxy.logic;

/**
 * Logic服务代理
 */
public interface ILogicServiceProxy {
}
