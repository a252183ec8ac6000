/*
 * Integration test that starts the whole application on a random port, loads logic scripts from
 * classpath test-logic/, and gives the current user only permission p1 and role r1. It calls
 * LogicService directly and through the HTTP controller. It checks the deprecation and data-source
 * log lines in captured standard output. deleteCache writes real keys through StringRedisTemplate,
 * so a reachable Redis is needed.
 */
package com.af.v4.system.common.logic.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.context.GlobalSemaphore;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Semaphore;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * logic.location is joined directly to each script path, so its trailing slash matters.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"logic.location=classpath:test-logic/", "auth.permissions=p1", "auth.roles=r1"})
@ExtendWith(OutputCaptureExtension.class)
class LogicServiceTest {

    private static final String SUM_PARAMS = "{\"a\":1,\"b\":2}";

    @Autowired
    private LogicService logicService;

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @LocalServerPort
    private int port;

    // The relative path is resolved against the random port. The body goes as plain text because
    // the controller reads it raw; null headers send only the defaults.
    private ResponseEntity<String> post(String logicName, String params, HttpHeaders headers) {
        return restTemplate.postForEntity("/logic/" + logicName, new HttpEntity<>(params, headers), String.class);
    }

    @Test
    void runOverHttp() {
        JSONObject reply = new JSONObject(post("add", SUM_PARAMS, null).getBody());
        assertEquals(200, reply.getInt("code"));
        assertEquals(3, reply.getJSONObject("data").getInt("sum"));
        // A body whose only key is data is unwrapped first, so sum 3 comes back again.
        assertEquals(3, new JSONObject(post("add", "{\"data\":" + SUM_PARAMS + "}", null).getBody()).getJSONObject("data").getInt("sum"));
        // Only an error status is asserted for an unregistered name, not a particular code.
        assertTrue(post("nope", SUM_PARAMS, null).getStatusCode().isError());
    }

    @Test
    void has() {
        assertTrue(logicService.has("add"));
        assertFalse(logicService.has("nope"));
    }

    @Test
    void runExpression() {
        // Evaluates expression text against the map with no registered logic: 1 + 2 gives 3.
        assertEquals(3, logicService.runExpression("a + b", Map.of("a", 1, "b", 2)));
    }

    @Test
    void paramsAreParsed() {
        // Text starting with < arrives trimmed under xml: " <a>1</a> " becomes "<a>1</a>".
        assertEquals("<a>1</a>", ((JSONObject) logicService.run("echo", " <a>1</a> ")).getString("xml"));
        assertEquals(2, ((JSONObject) logicService.run("echo", "[1,2]")).getJSONArray("arr").length());
        String wrapped = "{\"data\":{\"a\":1}}";
        // An object whose sole key is data is replaced by the inner object, and the original text
        // is kept under standardData.
        JSONObject unwrapped = (JSONObject) logicService.run("echo", wrapped);
        assertEquals(1, unwrapped.getInt("a"));
        assertEquals(wrapped, unwrapped.getString("standardData"));
        // With any other key beside data, the object is passed whole and standardData is not
        // added.
        JSONObject whole = (JSONObject) logicService.run("echo", "{\"data\":{\"a\":1},\"x\":1}");
        assertEquals(1, whole.getJSONObject("data").getInt("a"));
        assertFalse(whole.has("standardData"));
    }

    @Test
    void authorization() {
        JSONObject params = new JSONObject();
        // permAll and roleAll ask for more than p1 and r1, so both are refused with 403.
        assertEquals(403, assertThrows(ServiceException.class, () -> logicService.run("permAll", params)).getCode());
        assertEquals(403, assertThrows(ServiceException.class, () -> logicService.run("roleAll", params)).getCode());
        // params is passed as an object, so this shows the refused scripts never wrote ran into
        // it.
        assertFalse(params.has("ran"));
        // permAny and roleAny pass because p1 or r1 is among what they accept.
        assertTrue(((JSONObject) logicService.run("permAny", "{}")).getBoolean("ran"));
        assertTrue(((JSONObject) logicService.run("roleAny", "{}")).getBoolean("ran"));
    }

    @Test
    void deprecatedLogicWarnsAndRuns(CapturedOutput output) {
        // A deprecated logic still runs, and its warning names the replacement.
        assertTrue(((JSONObject) logicService.run("old", "{}")).getBoolean("ran"));
        assertTrue(output.getOut().contains("Logic[old]已标记废弃，可能会在后续版本中移除，请迁移到新API[add]"));
        logicService.run("old2", "{}");
        // The newline pins that the warning ends right after the base text when no replacement is
        // registered.
        assertTrue(output.getOut().contains("Logic[old2]已标记废弃，可能会在后续版本中移除\n"));
    }

    @Test
    void scriptIsHandedItsVariables(CapturedOutput output) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("x-user", "u");
        JSONObject data = new JSONObject(post("handed", SUM_PARAMS, headers).getBody()).getJSONObject("data");
        // Over HTTP the script sees application info under env, a value under res, request headers
        // under http, and the ConvertTools plugin through b64.
        assertEquals("logic-service", data.getJSONObject("env").getString("applicationName"));
        assertEquals("v", data.getJSONObject("res").getString("k"));
        assertEquals("u", data.getJSONObject("http").getJSONObject("header").getString("x-user"));
        assertEquals("YWI=", data.getString("b64"));
        assertEquals(3, data.getInt("sum"));
        assertTrue(output.getOut().contains("handed {\""));
        // Called directly, with no header binding, the script's http object is empty.
        assertTrue(((JSONObject) ((Map<?, ?>) logicService.run("handed", SUM_PARAMS)).get("http")).isEmpty());
    }

    private static boolean ranWith(CapturedOutput output, String logicName, String dataSource) {
        // Looks for a log line that announces the named logic and ends with the given data source
        // name.
        return output.getOut().lines().anyMatch(line -> line.contains("执行Logic[" + logicName + "]") && line.endsWith("dataSource：" + dataSource));
    }

    @Test
    void dataSourceIsChosenAndCurrent(CapturedOutput output) {
        // With no data source name, the nested add call logs slave.
        logicService.run("handed", SUM_PARAMS);
        assertTrue(ranWith(output, "add", "slave"));
        // A name given to the outer run reaches the nested add call.
        logicService.run("handed", SUM_PARAMS, "explicit");
        assertTrue(ranWith(output, "add", "explicit"));
        // A data source already set by withDataSource is used when the call gives none.
        DynamicDataSource.withDataSource("current", () -> logicService.run("add", SUM_PARAMS));
        assertTrue(ranWith(output, "add", "current"));
    }

    @Test
    void failuresBecomeLogicExceptions() {
        assertThrows(LogicException.class, () -> logicService.run("broken", SUM_PARAMS));
        // The nested check needs p1 and p2. The LogicException keeps that innermost message and
        // its 403 code.
        LogicException inner = assertThrows(LogicException.class, () -> logicService.run("callSecret", "{}"));
        assertEquals("没有访问权限：p1,p2", inner.getMessage());
        assertEquals(403, inner.getCode());
        // A deeper chain through outer still reports 403.
        assertEquals(403, assertThrows(LogicException.class, () -> logicService.run("outer", "{}")).getCode());
    }

    @Test
    void runAsync() throws Exception {
        assertEquals(3, ((Map<?, ?>) logicService.runAsync("add", SUM_PARAMS).get()).get("sum"));
        // A blank name and null params throw when runAsync is called, not from the future.
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync(" ", "{}"));
        assertThrows(IllegalArgumentException.class, () -> logicService.runAsync("add", null));
        Semaphore semaphore = new Semaphore(1);
        // permits returns the free permits of s while it runs. With one permit it sees 0 inside
        // and 1 after, so the permit is taken for the run and given back.
        assertEquals(0, logicService.runAsync("permits", new JSONObject().put("s", semaphore), semaphore).get());
        assertEquals(1, semaphore.availablePermits());
        Semaphore io = GlobalSemaphore.IO_SEMAPHORE;
        // Without a semaphore the IO semaphore is used. The expected value is read before runAsync
        // starts, so this assumes no other task holds IO permits.
        assertEquals(io.availablePermits() - 1, logicService.runAsync("permits", new JSONObject().put("s", io)).get());
        JSONObject header = new JSONObject().put("x-user", "u");
        // A header binding present at the call is carried into the async task as the same
        // JSONObject instance.
        Map<?, ?> result = (Map<?, ?>) ScopedValue.where(LogicService.HTTP_HEADER_DATA, header)
                .call(() -> logicService.runAsync("handed", SUM_PARAMS).get());
        assertSame(header, ((JSONObject) result.get("http")).get("header"));
    }

    @Test
    void remoteRun() {
        // Calls this same instance over HTTP at host:port, and gets the result as a JSONObject
        // with sum 3.
        JSONObject result = logicService.remoteRun("localhost:" + port, "handed", SUM_PARAMS);
        assertEquals(3, result.getInt("sum"));
        // The remote request carries from-source set to inner, which the script sees among its
        // headers.
        assertEquals("inner", result.getJSONObject("http").getJSONObject("header").getString("from-source"));
        assertThrows(LogicException.class, () -> logicService.remoteRun("localhost:" + port, "broken", SUM_PARAMS));
    }

    @Test
    void deleteCache() {
        // The key for a params object is the name, a dash and the Base64 of the map's text "{a=1,
        // b=2}".
        String hashed = "dc-" + Base64.getEncoder().encodeToString("{a=1, b=2}".getBytes(StandardCharsets.UTF_8));
        for (String key : new String[]{"dc-1", "dc-2", "dc-k", hashed, "dcx-1"}) {
            redisTemplate.opsForValue().set(key, "v");
        }
        // A plain key removes only dc-k; dc-1 stays.
        logicService.deleteCache("dc", "k");
        assertFalse(redisTemplate.hasKey("dc-k"));
        assertTrue(redisTemplate.hasKey("dc-1"));
        // Params given as {"b":2,"a":1} still match the key built from "{a=1, b=2}".
        logicService.deleteCache("dc", new JSONObject("{\"b\":2,\"a\":1}"));
        assertFalse(redisTemplate.hasKey(hashed));
        // With no key every dc-* entry is removed. dcx-1 does not match that pattern, so it
        // survives.
        logicService.deleteCache("dc");
        assertFalse(redisTemplate.hasKey("dc-1") || redisTemplate.hasKey("dc-2"));
        // delete returns true only if dcx-1 still existed, and the call also removes it.
        assertTrue(redisTemplate.delete("dcx-1"));
    }
}
