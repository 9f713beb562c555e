/*
 * Tests ThirdService.certifyWith, authAccess and invlidToken against the shared context. Each case
 * sets system properties, stores keys in Redis or rows in ACTION, builds a request and checks the
 * returned flag, the "json" attribute, the cached keys or the "status" field of the response body.
 * Payloads are encrypted here with SM4 or SM2 from Bouncy Castle, so the service must decrypt
 * them. The "appCert" property names this class's appCert method, which the tests use as the key
 * source for tickets that have no cached key.
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

public class ThirdServiceTest extends ServiceTest {

    /**
     * Differs from KEY so that the tests can encrypt with one key while the service expects the
     * other.
     */
    static final String KEY2 = "fedcba98765432100123456789abcdef";

    /** The appCert method that the tests name: every ticket's key but "none"'s. */
    public static String appCert(String ticket) {
        // The "none" ticket gets no key, which lets a test check that a null key is refused and is
        // not cached.
        return "none".equals(ticket) ? null : KEY;
    }

    static String sm4(String plain) throws Exception {
        return sm4(plain, KEY);
    }

    static String sm4(String plain, String key) throws Exception {
        // The SM4 engine is used directly with PKCS7 padding, which is ECB mode. The key must
        // decode to 16 bytes, that is 32 hex digits, as KEY and KEY2 do.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(true, new KeyParameter(Hex.decode(key)));
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        // processBytes buffers the last partial block, and doFinal pads it and writes it out, so
        // the two counts add up to the real length. For example, the 9 bytes of {"a":"1"} give 0 +
        // 16 bytes, which is 32 hex characters.
        return Hex.toHexString(out, 0, len + cipher.doFinal(out, len));
    }

    String status() throws Exception {
        // Reads the "status" field from the JSON that the service wrote to the response body.
        return utils.obj2Map(rsp.getContentAsString()).get("status").toString();
    }

    boolean certify(String... kv) {
        request(kv);
        return third.certifyWith();
    }

    boolean auth(String uri, String certId, String... kv) {
        request(kv).setRequestURI(uri);
        // The certId in the user map is the key the jsonstr must be encrypted with: KEY works in
        // authAccess and KEY2 is refused in authAccessRefusals.
        return third.authAccess(rsp, Map.of("userId", "tsu1", "certId", certId));
    }

    boolean auth(String uri, String json) throws Exception {
        return auth(uri, KEY, "jsonstr", sm4(json));
    }

    @Test
    void certifyWithAppKey() throws Exception {
        prop("dataIsolation", "false");
        assertTrue(certify("k", "aolai", "jsonstr", "{\"dbid\":\"7\",\"i18n\":\"ZH\",\"base\":\"x\"}"));
        // The base "x" that was sent is replaced by a base built from dbid, so "7" gives
        // "aolai_7.".
        assertEquals(map("dbid", "7", "i18n", "ZH", "base", "aolai_7."), json());
        // a dbid that isn't word characters is dropped; another i18n is the user's or the request's
        request("k", "aolai", "jsonstr", "{\"dbid\":\"7 OR 1\",\"i18n\":\"XX\"}").setAttribute("user", Map.of("userLang", "ZH"));
        assertTrue(third.certifyWith());
        assertEquals(map("i18n", "ZH"), json());
        assertTrue(certify("k", "aolai", "jsonstr", "{}"));
        // With neither an i18n value nor a user on the request, "EN" is filled in.
        assertEquals(map("i18n", "EN"), json());
        assertTrue(certify("k", "aolai"));
        assertNull(json());
        // A request without k is refused, even with a jsonstr.
        assertFalse(certify("jsonstr", "{}"));
    }

    @Test
    void certifyWithTicket() throws Exception {
        prop("apiOpen", "true");
        // The value is this class's full name plus ".appCert", which names the static method
        // above.
        prop("appCert", getClass().getName() + ".appCert");
        redis.set("a.tk1", KEY2, 60);
        assertTrue(certify("ticket", "tk1", "jsonstr", sm4("{\"a\":\"1\"}", KEY2)));
        assertEquals("1", json().get("a"));
        // without a cached key, appCert's is cached for sec seconds, or cacheTime
        assertTrue(certify("ticket", "tk2", "sec", "60", "jsonstr", sm4("{\"a\":\"2\"}")));
        assertEquals(KEY, redis.get("a.tk2"));
        assertTrue(ttl("a.tk2") <= 60 && ttl("a.tk2") > 0);
        assertTrue(certify("ticket", "tk3", "jsonstr", sm4("{\"a\":\"3\"}")));
        // Without sec, the key lives longer than 60 seconds, so the default cache time here is
        // above 60.
        assertTrue(ttl("a.tk3") > 60);
        // refused: a wrong key, no key, the API closed
        assertFalse(certify("ticket", "tk4", "jsonstr", sm4("{\"a\":\"4\"}", KEY2)));
        assertFalse(certify("ticket", "none", "jsonstr", sm4("{\"a\":\"5\"}")));
        assertNull(redis.get("a.none"));
        prop("apiOpen", "false");
        assertFalse(certify("ticket", "tk1", "jsonstr", sm4("{\"a\":\"1\"}", KEY2)));
    }

    @Test
    void certifyWithCert() throws Exception {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        // A random value below 2^255 plus one is never zero and stays below the curve order, so it
        // is a valid private key. Its product with G is the public key that encrypts the payload.
        BigInteger priKey = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(x9.getG().multiply(priKey), domain)));
        byte[] data = "{\"a\":\"1\"}".getBytes(StandardCharsets.UTF_8);
        String cipher = Hex.toHexString(engine.processBlock(data, 0, data.length));
        // The private key is stored as hex under "c." plus the certificate name that the k
        // parameter carries.
        redis.set("c.tcert1", priKey.toString(16), 60);
        assertTrue(certify("k", "tcert1", "jsonstr", cipher));
        assertEquals("1", json().get("a"));
        // refused: no certificate, a cipher text that doesn't decrypt
        assertFalse(certify("k", "tcert0", "jsonstr", cipher));
        // Dropping the first byte (two hex digits) spoils the C1C3C2 layout, so decryption fails.
        assertFalse(certify("k", "tcert1", "jsonstr", cipher.substring(2)));
    }

    @Test
    void authAccess() throws Exception {
        user("tsu1");
        assertTrue(auth("/ok", "{\"a\":\"1\"}"));
        assertEquals("1", json().get("a"));
        assertEquals("tsu1", req.getAttribute("userId"));
        assertEquals(KEY, req.getAttribute("certId"));
        assertEquals(redis.getUserInfo("tsu1"), req.getAttribute("user"));
        // query parameters without jsonstr; plain jsonstr when encryption is omitted
        assertTrue(auth("/ok", KEY, "a", "2"));
        assertEquals("2", json().get("a"));
        prop("encOmit", "true");
        assertTrue(auth("/ok", KEY, "jsonstr", "{\"a\":\"3\"}"));
        assertEquals("3", json().get("a"));
    }

    @Test
    void authAccessRefusals() throws Exception {
        // A token is cached but no "u.tsu1" user exists, so the request is refused with status 3
        // and the token is removed.
        redis.set("t.tsu1", "token", 60);
        assertFalse(auth("/ok", "{}"));
        assertEquals("3", status());
        assertNull(redis.get("t.tsu1"));
        user("tsu1");
        assertFalse(auth("/ok", KEY2, "jsonstr", sm4("{\"a\":\"1\"}")));
        assertEquals("3", status());
        // The property is keyed by the request URI and lists a;b. A payload that has a but not b
        // gets status 2.
        prop("valid/ok", "a;b");
        assertFalse(auth("/ok", "{\"a\":\"1\"}"));
        assertEquals("2", status());
    }

    @Test
    void authAccessOfApps() throws Exception {
        prop("appSign", "app0");
        prop("apiPermit", "true");
        aolai.addRecord("ACTION", map("actApp", "app0", "actUri", "/ok", "actMark", "0", "actState", "1"), false);
        // Only the /p row has an actPermit, which allows just the appCode c2.
        aolai.addRecord("ACTION", map("actApp", "app0", "actUri", "/p", "actMark", "0", "actState", "1", "actPermit", "[\"c2\"]"), false);
        // userBase maps app0 to tenant "9", which the dbid cases below are checked against.
        user("tsu1", "compId", "comp1", "dutyId", "duty1", "userBase", "{\"app0\":\"9\"}");
        // an appCode's permits are cached; actPermit limits them
        assertTrue(auth("/ok", "{\"appCode\":\"c1\"}"));
        // c1's permits are cached as a hash under "a.app0.c1" that holds /ok but not /p, so /p is
        // refused with status 5.
        assertEquals(Map.of("/ok", "1"), redis.hmget("a.app0.c1"));
        assertFalse(auth("/p", "{\"appCode\":\"c1\"}"));
        assertEquals("5", status());
        assertTrue(auth("/p", "{\"appCode\":\"c2\"}"));
        // without appCode, the role of the user's or the request's company and duty
        redis.hmset("r.app0.comp1.duty1", Map.of("/ok", "1"), 60);
        // The role hash is found by app, company and duty, and appCode is filled in as app0.
        assertTrue(auth("/ok", "{\"dbid\":\"9\"}"));
        assertEquals("app0", json().get("appCode"));
        // comp2 has no role hash, so access is refused with status 5.
        assertFalse(auth("/ok", "{\"compId\":\"comp2\"}"));
        assertEquals("5", status());
        // another tenant than the user's
        assertFalse(auth("/ok", "{\"dbid\":\"8\"}"));
        assertEquals("2", status());
    }

    @Test
    void invlidToken() throws Exception {
        request();
        // Refuses the request and writes status 3 as UTF-8 JSON to the response.
        assertFalse(third.invlidToken(rsp));
        assertEquals("3", status());
        assertEquals("application/json;charset=UTF-8", rsp.getContentType());
    }
}
