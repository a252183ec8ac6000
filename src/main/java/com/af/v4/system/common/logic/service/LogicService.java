/*
 * Runs named logic scripts described by LogicMapper resources. run turns the caller's parameters
 * into a JSONObject, picks a data source, checks permissions and roles, builds the variable map
 * the script sees, and executes the resource's compiled Delegate through logicMonitor.
 * logicMonitor binds the data source, times the call and turns failures into LogicException.
 * runAsync wraps run in a semaphore-gated supplier and carries the HTTP header scoped value onto
 * the async task. remoteRun sends the call to another service through a Feign client, using the
 * same monitor, and the deleteCache overloads remove Redis entries by pattern, by raw key or by a
 * key derived from sorted parameters.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.context.GlobalSemaphore;
import com.af.v4.system.common.core.context.GlobalVisualThreadContext;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.enums.Logical;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.expression.core.Delegate;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.security.auth.AuthUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StopWatch;

/**
 * Logic业务类
 *
 */
@Primary
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService implements ILogicServiceProxy {
    /**
     * Logger for the service's own messages, such as call parameters, deprecation warnings and
     * timings.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    /**
     * Log4j logger handed to scripts under the variable name "log", kept apart from the SLF4J
     * logger above.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);

    /**
     * Source of Feign clients keyed by service name; only remoteRun uses it.
     */
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    private final LogicMapper logicMapper;

    private final ApplicationService applicationService;

    private final RedisService redisService;

    /**
     * Used only by runWithTransaction to open, commit or roll back its own transaction.
     */
    private final PlatformTransactionManager transactionManager;

    /**
     * HTTP Header 数据的作用域值载体
     */
    public static final ScopedValue<JSONObject> HTTP_HEADER_DATA = ScopedValue.newInstance();

    public LogicService(DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory, LogicMapper logicMapper, ApplicationService applicationService, RedisService redisService, PlatformTransactionManager transactionManager) {
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.applicationService = applicationService;
        this.redisService = redisService;
        this.transactionManager = transactionManager;
    }

    /**
     * 获取数据源名称
     * @param dataSourceName 数据源名称
     * @param logicObject 逻辑对象
     * @return 数据源名称
     */
    private static String getDataSourceName(String dataSourceName, LogicMapper.LogicResource logicObject) {
        // Precedence is explicit name, then the resource's own data source, then
        // DynamicDataSource.getDataSource(). For example (null, resource with "db2") gives "db2",
        // and ("db1", same resource) gives "db1". logicObject must be non-null whenever
        // dataSourceName is null.
        return (dataSourceName != null) ? dataSourceName
                : (logicObject.getDataSource() != null) ? logicObject.getDataSource() : DynamicDataSource.getDataSource();
    }

    /**
     * 判断Logic是否存在
     *
     * @param logicName   Logic名称
     * @return 是否存在
     */
    public boolean has(String logicName) {
        return logicMapper.hasResource(logicName);
    }

    /**
     * 运行Logic
     * @param logicName 逻辑名称
     * @param sourceParams 逻辑参数
     * @param dataSourceName 数据源名称
     * @return Logic执行结果
     */
    public Object run(String logicName, Object sourceParams, String dataSourceName) {
        JSONObject param;
        // A JSONObject argument is used as the same instance, not copied. Any other value is
        // rendered with toString and parsed, so a null sourceParams fails here with a
        // NullPointerException.
        if (sourceParams instanceof JSONObject jsonParams) {
            param = jsonParams;
        } else {
            param = buildLogicParams(sourceParams.toString());
        }
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        String name = resource.getAlias();
        boolean cache = resource.isCache();
        dataSourceName = getDataSourceName(dataSourceName, resource);
        LOGGER.info("执行Logic[{}]，isSupportCache: {}，params: {}，dataSource：{}", name, cache, param, dataSourceName);

        // 检查权限和角色
        performAuthorizationCheck(resource);

        // Deprecation warnings are logged only in the LOCAL environment; elsewhere deprecated
        // logic runs without any notice.
        if (applicationService.getEnvType() == EnvType.LOCAL) {
            // 本地环境
            // 检查是否标记废弃
            if (resource.isDeprecated()) {
                String replacedBy = resource.getReplacedBy();
                if (replacedBy != null) {
                    LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除，请迁移到新API[{}]", name, replacedBy);
                } else {
                    LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除", name);
                }
            }
        }

        Delegate delegate = resource.getSource();
        // Starts from a copy of the plugin map so the puts below never change the shared map. The
        // reserved keys put afterwards override any plugin registered under the same name.
        Map<String, Object> params = new HashMap<>(SpringUtils.getBean(PluginMapper.class).getPluginMap());
        params.put("data", param);
        // Exposes this service to the script, so a script can call run, runAsync or remoteRun on
        // other logic.
        params.put("logic", this);
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationService.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // HTTP 请求头
        JSONObject httpParams = new JSONObject();
        // 检查 HTTP Header 作用域值是否已绑定并获取其内容
        if (HTTP_HEADER_DATA.isBound()) {
            JSONObject header = HTTP_HEADER_DATA.get();
            if (header != null) {
                httpParams.put("header", header);
            }
        }
        params.put("HTTP", httpParams);
        // The supplier is deferred so the expression runs inside the data-source binding and the
        // timing. The parameter text is passed only to give context if an exception has to be
        // built.
        return logicMonitor(name, resource.getPath(), dataSourceName, param.toString(), () -> runExpression(delegate, params));
    }

    public Object run(String logicName, Object sourceParams) {
        return run(logicName, sourceParams, null);
    }

    /**
     * 异步运行Logic
     * @param logicName 逻辑名称
     * @param sourceParams 逻辑参数
     * @return 执行结果
     */
    public CompletableFuture<Object> runAsync(String logicName, Object sourceParams, Semaphore semaphore) {
        // Name and parameter checks happen on the caller's thread, so bad input throws right away
        // instead of failing the returned future.
        if (logicName == null || logicName.isBlank()) {
            throw new IllegalArgumentException("Logic 名称不能为空");
        }
        Supplier<Object> objectSupplier = getObjectSupplier(logicName, sourceParams, semaphore);
        // 检查 HTTP Header 作用域值是否已绑定并获取其内容
        if (HTTP_HEADER_DATA.isBound()) {
            JSONObject header = HTTP_HEADER_DATA.get();
            if (header != null) {
                // A scoped value binding belongs to the thread that made it, so the header is
                // bound again inside the task. Without this, run on the worker thread would see no
                // header.
                return GlobalVisualThreadContext.runAsync(() -> ScopedValue.where(HTTP_HEADER_DATA, header).call(objectSupplier::get));
            }
            // A binding to null is treated like no binding: the task runs without a header.
            return GlobalVisualThreadContext.runAsync(objectSupplier);
        }
        return GlobalVisualThreadContext.runAsync(objectSupplier);
    }

    private @NonNull Supplier<Object> getObjectSupplier(String logicName, Object sourceParams, Semaphore semaphore) {
        if (sourceParams == null) {
            throw new IllegalArgumentException("参数不能为空");
        }
        // The returned supplier does nothing until the async task calls it, so the semaphore
        // limits concurrent executions rather than submissions.
        return () -> {
            // 获取信号量
            Semaphore finalSemaphore = semaphore == null ? GlobalSemaphore.IO_SEMAPHORE : semaphore;
            try {
                // If acquire is interrupted no permit is held, which is why release sits in the
                // inner finally and is skipped on that path.
                finalSemaphore.acquire();
                try {
                    return run(logicName, sourceParams, null);
                } finally {
                    // Runs whether run returns or throws, so a failing logic still gives its
                    // permit back.
                    finalSemaphore.release();
                }
            } catch (InterruptedException e) {
                // 关键：中断异常必须正确处理
                LOGGER.error("线程中断异常. Logic 名称: {}", logicName, e);
                // Restores the interrupt flag that InterruptedException cleared, then reports the
                // interruption as a ServiceException with code 500.
                Thread.currentThread().interrupt(); // 恢复中断状态
                throw new ServiceException("任务在等待信号量时被中断", 500, e);
            }
        };
    }

    public CompletableFuture<Object> runAsync(String logicName, Object sourceParams) {
        return runAsync(logicName, sourceParams, null);
    }

    /**
     * 运行Logic
     * @param serviceName 服务名称
     * @param logicName Logic名称
     * @param sourceParams 逻辑参数
     * @return Logic执行结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, Object sourceParams) {
        // The parameters are sent as text, so a null sourceParams throws here. The constructed
        // URL-style path is used only in logs and exception context.
        String params = sourceParams.toString();
        LOGGER.info("远程调用{}的Logic[{}]，参数：{}", serviceName, logicName, params);
        // The cast requires parseResponseJson to yield a JSONObject; anything else fails with
        // ClassCastException. That exception comes from this cast after logicMonitor returns, so
        // logicMonitor does not wrap it.
        return (JSONObject) logicMonitor(logicName,
                "http://" + serviceName + "/logic/" + logicName,
                null,
                params,
                () -> {
                    RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
                    R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
                    return logicResult.parseResponseJson();
                });
    }

    public Object runExpression(String source, Map<String, Object> map) {
        // Runs source text through the expression engine. run itself uses the Delegate overload
        // below with the resource's compiled source.
        return Expression.run(source, map);
    }

    public Object runExpression(Delegate delegate, Map<String, Object> map) {
        return Expression.run(delegate, map);
    }

    /**
     * 读取Logic参数
     * @param logicText Logic文本
     * @return 参数
     */
    private JSONObject buildLogicParams(String logicText) {
        // Examples: "<a/>" becomes {"xml":"<a/>"}; "[1,2]" becomes {"arr":[1,2]}; scalar text such
        // as "42" leaves param null.
        JSONObject param = null;
        // Trimming first lets the XML check accept text with surrounding whitespace.
        logicText = logicText.trim();
        if (logicText.startsWith("<") && logicText.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", logicText);
        } else {
            Object json = new JSONTokener(logicText).nextValue();
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // Unwraps an envelope whose only key is a non-null "data" object. For example,
                // {"data":{"x":1}} becomes {"x":1,"standardData":"{\"data\":{\"x\":1}}"}.
                // {"data":{"x":1},"y":2} is kept as it is.
                if (!param.isNull("data") && param.keySet().size() == 1) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject) {
                        param = (JSONObject) dataParam;
                        // The text is parsed again so standardData holds the whole envelope, not
                        // the unwrapped inner object.
                        param.put("standardData", new JSONObject(logicText).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                param = new JSONObject();
                param.put("arr", jsonArray);
            }
        }
        return param;
    }

    /**
     * 处理函数调用
     *
     * @param name     资源名称
     * @param path     资源路径
     * @param logicParams 资源参数
     * @param business 业务处理逻辑
     * @return 处理结果对象
     */
    private Object logicMonitor(String name, String path, String dataSource, String logicParams, Supplier<Object> business) {
        // 监控任务的执行时间
        StopWatch stopWatch = new StopWatch();
        // Started before the data-source switch, so the measured time includes binding the data
        // source as well as the business work.
        stopWatch.start();
        try {
            // 在指定数据源下执行业务
            return DynamicDataSource.withDataSource(dataSource, business);
        } catch (Exception e) {
            // 构建服务异常
            throw buildServiceException(name, path, logicParams, e);
        } finally {
            // 停止监控
            stopWatch.stop();
            // 记录任务的执行时间
            logExecutionTime(name, stopWatch);
        }
    }

    /**
     * 记录任务的执行时间
     *
     * @param name 任务的名称
     * @param stopWatch         任务的计时器
     */
    private void logExecutionTime(String name, StopWatch stopWatch) {
        // 获取任务的执行时间
        long elapsedTime = stopWatch.getTotalTimeMillis();
        // Levels by duration: 3500 ms logs at info, 4000 to 7999 ms at warn, and 8000 ms or more
        // at error.
        String message = "Logic[" + name + "]处理耗时:" + elapsedTime + "ms";
        // 根据执行时间，记录到日志中
        if (elapsedTime >= 8000) {
            LOGGER.error(message);
        } else if (elapsedTime >= 4000) {
            LOGGER.warn(message);
        } else {
            LOGGER.info(message);
        }
    }

    /**
     * Opens a REQUIRES_NEW transaction, which suspends any surrounding transaction, so its commit
     * or rollback does not depend on the caller's transaction.
     */
    private Object runWithTransaction(Supplier<Object> business) {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            Object result = business.get();
            transactionManager.commit(status);
            return result;
        } catch (Exception e) {
            transactionManager.rollback(status);
            // Rolls back, then rethrows the same exception so the caller still sees the failure.
            throw e;
        }
    }

    /**
     * 构建自定义服务异常
     *
     * @param logicName       Logic名称
     * @param logicPath       资源路径
     * @param logicParams     资源参数
     * @param ex              原始异常对象
     * @return 返回自定义的服务异常对象
     */
    private LogicException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // 获取原始异常的原因
        Throwable cause = ex.getCause();
        // The search starts at the cause, not at ex itself. The deepest LogicException found there
        // supplies the error code, and the outer exception is kept for context.
        LogicException originalLogicException = findOriginalLogicException(cause);
        if (originalLogicException != null) {
            // 找到最底层的逻辑异常时，使用其错误码构建异常
            return new LogicException(ex, originalLogicException.getCode(), logicName, logicParams, logicPath, originalLogicException);
        }
        // 如果原始异常是自定义的逻辑异常，直接返回带有自定义消息的异常
        if (cause instanceof LogicException logicException) {
            return new LogicException(
                    logicException.getMessage(),
                    logicException.getCode(),
                    ex,
                    logicName,
                    logicParams,
                    logicPath,
                    logicException);
        }
        // 如果原始异常是自定义的服务异常，直接返回带有自定义消息的异常
        if (cause instanceof ServiceException serviceException) {
            // A ServiceException cause passes its message and code into the new LogicException.
            return new LogicException(
                    serviceException.getMessage(),
                    serviceException.getCode(),
                    ex,
                    logicName,
                    logicParams,
                    logicPath);
        }
        // 使用原始异常和其他参数创建新的自定义逻辑异常，但不使用其原因
        return new LogicException(ex, null, logicName, logicParams, logicPath, null);
    }

    /**
     * 递归地找到原始的 LogicException，即使其原因为 null。
     *
     * @param throwable 要检查是否是 LogicException 的异常
     * @return 原始的 LogicException，如果未找到则返回 null
     */
    private LogicException findOriginalLogicException(Throwable throwable) {
        // Example chain: RuntimeException, then LogicException A, then IllegalStateException, then
        // LogicException B. The RuntimeException is skipped, A's chain is walked to B, and the
        // recursion on B finds nothing deeper, so B is returned.
        if (throwable == null) {
            return null;
        }
        if (throwable instanceof LogicException logicException) {
            // 沿 cause 链查找嵌套的 LogicException
            Throwable cause = throwable.getCause();
            while (cause != null) {
                if (cause instanceof LogicException) {
                    // 递归查找更底层的 LogicException
                    LogicException deeperLogicException = findOriginalLogicException(cause);
                    if (deeperLogicException != null) {
                        return deeperLogicException;
                    }
                    // 返回当前最深的 LogicException
                    return (LogicException) cause;
                }
                cause = cause.getCause();
            }
            // 如果没有嵌套的 LogicException，则返回当前异常
            return logicException;
        }
        // 当前异常不是 LogicException，继续检查其 cause
        return findOriginalLogicException(throwable.getCause());
    }

    /**
     * 删除缓存
     *
     * @param logicName   Logic名称
     */
    public void deleteCache(String logicName) {
        // The "*" wildcard makes one pattern delete every cached entry of this logic, whatever
        // parameters produced them.
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, "*");
        redisService.deleteKeysByPatternSafely(cacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    /**
     * 删除缓存
     *
     * @param logicName   Logic名称
     * @param cacheKey    缓存key
     */
    public void deleteCache(String logicName, String cacheKey) {
        // The key is built directly as "name-cacheKey", without going through CacheKey, so the
        // cacheKey must already be in the exact form the entry was stored under.
        redisService.delete(logicName + "-" + cacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    /**
     * 删除缓存
     *
     * @param logicName   Logic名称
     * @param params    用于生成缓存key的参数
     */
    public void deleteCache(String logicName, JSONObject params) {
        // TreeMap orders the keys so that the same parameters in any order give the same key. For
        // example, {b:2,a:1} and {a:1,b:2} both become "{a=1, b=2}" before Base64 encoding.
        String base64CacheKey = ConvertTools.base64Encode(
                new TreeMap<>(params.toMap())
                        .toString()
                        .getBytes(StandardCharsets.UTF_8));
        redisService.delete(logicName + "-" + base64CacheKey);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }

    /**
     * 执行权限和角色检查
     * @param resource 逻辑资源对象
     */
    private void performAuthorizationCheck(LogicMapper.LogicResource resource) {
        // Permissions are checked before roles, and a null or empty array skips its check.
        String[] permissions = resource.getPermissions();
        String[] roles = resource.getRoles();

        // 检查权限
        if (permissions != null && permissions.length > 0) {
            Logical permissionLogic = resource.getPermissionLogic();
            // Any permission logic other than AND, including null, uses the OR check.
            if (permissionLogic == Logical.AND) {
                // 检查用户是否具有该权限
                AuthUtil.checkPermiAnd(permissions);
            } else {
                // 检查用户是否具有其中一个权限
                AuthUtil.checkPermiOr(permissions);
            }
        }

        // 检查角色
        if (roles != null && roles.length > 0) {
            Logical roleLogic = resource.getRoleLogic();
            // Role logic follows the same rule: only AND requires every role, and anything else
            // uses the OR check.
            if (roleLogic == Logical.AND) {
                // 检查用户是否具有该角色
                AuthUtil.checkRoleAnd(roles);
            } else {
                // 检查用户是否具有其中一个角色
                AuthUtil.checkRoleOr(roles);
            }
        }
    }
}
