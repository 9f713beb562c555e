/*
 * Shared base for the service tests. It builds one Spring web context through Example and fetches
 * five service beans from it as statics, so every subclass and every test uses the same beans.
 * Each helper call makes a new mock request and response bound to the thread, stores a user hash
 * in Redis, sets system properties it records, or reads the parsed "json" request attribute. After
 * each test, clean clears those properties and deletes the rows and Redis keys the tests write.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.LayoutService;
import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * The services as the example joins them, a request per call, and the clean-up.
 */
abstract class ServiceTest {

    /**
     * Used as fieldUri and layoutUri in the deletes in clean, and as part of the "p." Redis key
     * prefix there.
     */
    static final String URI = "tstList";
    static final String KEY = "0123456789abcdeffedcba9876543210";

    static AnnotationConfigWebApplicationContext ctx = Example.context();
    static AolaiService aolai = ctx.getBean(AolaiService.class);
    static LayoutService layout = ctx.getBean(LayoutService.class);
    static RedisService redis = ctx.getBean(RedisService.class);
    static ThirdService third = ctx.getBean(ThirdService.class);
    static UtilsService utils = ctx.getBean(UtilsService.class);

    MockHttpServletRequest req;
    MockHttpServletResponse rsp;
    Set<String> props = new HashSet<>();

    /**
     * Arguments alternate between key and value, and insertion order is kept, so map("a", 1, "b",
     * 2) gives {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException, and a key that is
     * not a String throws ClassCastException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * The key is recorded so that clean clears the property after the test, and later tests never
     * see it.
     */
    void prop(String key, String val) {
        props.add(key);
        System.setProperty(key, val);
    }

    /** A new request with these parameters, bound to the thread. */
    MockHttpServletRequest request(String... kv) {
        req = Example.bind();
        rsp = new MockHttpServletResponse();
        for (int i = 0; i < kv.length; i += 2) {
            // A null value leaves the parameter out, so request("k", null) makes a request with no
            // k parameter at all.
            if (kv[i + 1] != null) {
                req.setParameter(kv[i], kv[i + 1]);
            }
        }
        return req;
    }

    /** A request with the app key and these parameters as plain JSON, certified. */
    void as(Map<String, Object> json) {
        request("k", ConfUtil.appKey(), "jsonstr", utils.obj2Str(json));
        third.certifyWith();
    }

    void user(String userId, String... kv) {
        Map<String, String> user = new HashMap<>();
        user.put("userId", userId);
        for (int i = 0; i < kv.length; i += 2) {
            user.put(kv[i], kv[i + 1]);
        }
        // The hash is stored under "u." plus the user id and always includes userId. The extra
        // pairs are added as given, so they can overwrite userId.
        redis.hmset("u." + userId, user, 60);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> json() {
        // Returns null when the service set no "json" attribute, for example when the request had
        // no jsonstr.
        return (Map<String, Object>) req.getAttribute("json");
    }

    long ttl(String key) {
        // Opens a separate Jedis connection from redis.host and redis.port, which the try block
        // closes. In Redis, a missing key gives -2 and a key with no expiry gives -1.
        try (Jedis jedis = new Jedis(ConfUtil.get("redis.host"), Integer.parseInt(ConfUtil.get("redis.port")))) {
            return jedis.ttl(key);
        }
    }

    @AfterEach
    void clean() {
        props.forEach(System::clearProperty);
        // Binds a fresh request with no parameters in place of the one the test left behind,
        // before the deletes run.
        request();
        aolai.delete("FIELD", map("fieldUri", URI));
        aolai.delete("LAYOUT", map("layoutUri", URI));
        aolai.delete("GMETA", map("{alias} in", new String[] { "fieldAlias", "fieldSort", "type" }));
        aolai.delete("ACTION", map("actApp", "app0"));
        // Each prefix is deleted with a trailing wildcard, which covers every key the tests
        // create, such as "a.app0.c1" and "r.app0.comp1.duty1".
        for (String key : new String[] { "p." + URI, "p.getFieldList", "u.tsu", "t.tsu", "a.tk", "a.app0", "c.tcert", "r.app0" }) {
            redis.delKeys(key + "*");
        }
    }
}
