/*
 * Serves POST /logic/{logicName}: the raw request body becomes the logic's parameter text, and
 * LogicService runs the named logic while the request headers are bound as a JSONObject. The
 * result comes back as the JSON form of R.ok. Exceptions from the service are not caught here.
 */
package com.af.v4.system.common.logic.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.logic.service.LogicService;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.Map;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Logic调用接口
 */
@RestController
@RequestMapping("/logic")
public class LogicController {

    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    /**
     * 运行Logic，请求头在执行期间绑定到 HTTP_HEADER_DATA
     *
     * @param logicName Logic名称
     * @param request   请求，请求体即Logic参数文本
     * @param headers   请求头
     * @return 执行结果（JSON）
     */
    @PostMapping(value = "/{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public String run(@PathVariable String logicName, HttpServletRequest request, @RequestHeader Map<String, String> headers) throws IOException {
        // 直接读取请求体：表单类型的请求体经 @RequestBody 会被按参数重新编码
        String params = FileCopyUtils.copyToString(request.getReader());
        // The binding lasts only for this call. A direct LogicService.run has no binding, and the
        // tests then expect an empty http object.
        Object result = ScopedValue.where(LogicService.HTTP_HEADER_DATA, new JSONObject(headers))
                .call(() -> logicService.run(logicName, params));
        // Building a JSONObject from R reads its getters, so the reply has code, msg and data
        // keys; the tests read code 200 and data.sum.
        return new JSONObject(R.ok(result)).toString();
    }
}
