/*
 * Reads and writes Redis through a JedisPool opened once from the redis.host and redis.port
 * settings. Each method borrows a connection in try-with-resources, which hands it back to the
 * pool on return or on failure. The helpers at the end fix the key prefix for each kind of entry:
 * "c.", "u.", "t." and "r.".
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The Redis cache: layouts, tickets, permits, and the users, tokens, roles and certificates that
 * the application fills.
 */
@Service
public class RedisService {

    /**
     * The port is parsed when the service is built, so an absent or non-numeric setting stops its
     * creation with NumberFormatException.
     */
    private JedisPool pool = new JedisPool(ConfUtil.get("redis.host"), Integer.parseInt(ConfUtil.get("redis.port")));

    public Map<String, String> hmget(String key) {
        try (Jedis jedis = pool.getResource()) {
            // A missing key gives an empty map.
            return jedis.hgetAll(key);
        }
    }

    /** Stores the non-null entries and expires the hash after the seconds. */
    public void hmset(String key, Map<String, String> map, int seconds) {
        // Redis hashes hold no null values, so nulls are dropped from a copy, leaving the caller's
        // map unchanged.
        Map<String, String> hash = new HashMap<>(map);
        hash.values().removeIf(val -> val == null);
        // With nothing left to store, nothing is written and no expiry is set.
        if (!hash.isEmpty()) {
            try (Jedis jedis = pool.getResource()) {
                jedis.hset(key, hash);
                // The expiry is set after every write, so each hmset restarts the whole hash's
                // lifetime.
                jedis.expire(key, seconds);
            }
        }
    }

    public String get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    public void set(String key, String val, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.setex(key, seconds, val);
        }
    }

    public void delKeys(String pattern) {
        try (Jedis jedis = pool.getResource()) {
            Set<String> keys = jedis.keys(pattern);
            if (!keys.isEmpty()) {
                // DEL needs at least one key, hence the check.
                jedis.del(keys.toArray(new String[keys.size()]));
            }
        }
    }

    /** The SM2 private key of a certificate. */
    public String getCertKey(String k) {
        return get("c." + k);
    }

    public Map<String, String> getUserInfo(String userId) {
        return hmget("u." + userId);
    }

    public void clearToken(Map<String, String> token) {
        try (Jedis jedis = pool.getResource()) {
            // Only the token's userId is used to build the key.
            jedis.del("t." + token.get("userId"));
        }
    }

    /** The role of a URI under appCode.compId.dutyId. */
    public String getActionRole(String key, String uri) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.hget("r." + key, uri);
        }
    }
}
