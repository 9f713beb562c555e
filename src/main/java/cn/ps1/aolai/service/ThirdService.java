/*
 * Authenticates incoming requests and stores the decoded JSON parameters in the "json" request
 * attribute. certifyWith serves key-based callers: a matching app key sends plain JSON, a ticket
 * sends SM4 text decrypted with a per-ticket spec cached in Redis, and any other key sends SM2
 * text decrypted with a private key from Redis. authAccess serves token holders by loading the
 * cached user and decrypting with the token's certId. It then checks the role or app permission,
 * required parameters and tenant, writing a JSON status body and returning false on failure. Both
 * paths finish in setJsonAttr.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdService {

    private static Logger log = LoggerFactory.getLogger(ThirdService.class);

    @Autowired
    private AolaiService aolai;
    @Autowired
    private RedisService redis;
    @Autowired
    private UtilsService utils;

    @Autowired
    private HttpServletRequest req;

    /**
     * The check order matters: an app key match comes first, then a ticket, then a Redis
     * certificate key. A matching app key with no jsonstr passes without setting the json
     * attribute.
     */
    public boolean certifyWith() {
        String cK = req.getParameter("k");
        String jsonStr = req.getParameter("jsonstr");
        String appKey = ConfUtil.appKey();
        if(appKey.equals(cK)) {
            if(jsonStr == null) {
                return true;
            }
            return setJsonAttr(utils.json2Map(jsonStr));
        }
        String ticket = req.getParameter("ticket");
        if(ticket != null) {
            return certifyApiKey(jsonStr, ticket);
        }
        if(cK == null) {
            return false;
        }
        String priKey = redis.getCertKey(cK);
        if(priKey != null && jsonStr != null) {
            jsonStr = Digest.sm2Decrypt(jsonStr, priKey);
            if(jsonStr != null) {
                return setJsonAttr(utils.json2Map(jsonStr));
            }
        }
        log.warn("Auth failed > {}", cK);
        return false;
    }

    /**
     * Runs only when the API is open and jsonstr is present. A spec missing from Redis is fetched
     * through ConfUtil.invoke and cached for getSecond() seconds. A payload that decodes to an
     * empty map is rejected.
     */
    private boolean certifyApiKey(String jsonStr, String ticket) {
        if(ConfUtil.isApiOpen() && jsonStr != null) {
            String spec = redis.get("a." + ticket);
            if(spec == null) {
                spec = (String) ConfUtil.invoke(null, "appCert", ticket);
                if(utils.isEmpty(spec)) {
                    return false;
                }
                redis.set("a." + ticket, spec, getSecond());
            }
            jsonStr = Digest.sm4Decrypt(jsonStr, spec);
            Map<String, Object> params = utils.json2Map(jsonStr);
            if(params.isEmpty()) {
                return false;
            }
            return setJsonAttr(params);
        }
        return false;
    }

    /**
     * A client-supplied base is always discarded so only the derived one remains. A dbid made of
     * word characters, such as "t01", yields base baseName+"t01"+baseDot, or "" under data
     * isolation. Any other dbid is removed, and an i18n outside the configured locales is
     * replaced.
     */
    private boolean setJsonAttr(Map<String, Object> params) {
        params.remove("base");
        Object dbid = params.get(ConfUtil.dbid());
        String base = "";
        if(dbid != null) {
            if(Pattern.matches("\\w+", String.valueOf(dbid))) {
                base = baseNameOf(dbid);
                params.put("base", base);
            } else {
                params.remove(ConfUtil.dbid());
            }
        }
        Object i18n = params.get("i18n");
        if(!utils.findIn(ConfUtil.locales(), i18n)) {
            params.put("i18n", getUserLang());
        }
        req.setAttribute("json", params);
        log.debug("setJsonAttr...{}", params);
        return true;
    }

    private String baseNameOf(Object dbid) {
        return ConfUtil.dataIsolation() ? "" : ConfUtil.baseName() + dbid + ConfUtil.baseDot();
    }

    // user's own language, otherwise the request locale
    private String getUserLang() {
        String lang = utils.userSelf(req).get("userLang");
        if(utils.isEmpty(lang)) {
            // The request locale's language is upper-cased, so "en" becomes "EN".
            lang = req.getLocale().getLanguage().toUpperCase();
        }
        return lang;
    }

    /**
     * A user missing from Redis also clears the token. Without appCode, a configured appSign
     * becomes the appCode and the duty role must be "1". Plain query parameters are read only when
     * no jsonstr was sent and the decoded map is empty. With an appCode, the URI must be in that
     * app's permitted actions.
     */
    public boolean authAccess(HttpServletResponse rsp, Map<String, String> token) {
        String userId = token.get("userId");
        Map<String, String> user = redis.getUserInfo(userId);
        if(user.isEmpty()) {
            redis.clearToken(token);
            return invlidToken(rsp);
        }
        String jsonStr = req.getParameter("jsonstr");
        Map<String, Object> params = decryptParams(user, token, jsonStr);
        if(params == null) {
            return invlidToken(rsp);
        }
        Object appCode = params.get("appCode");
        String appSign = ConfUtil.appSign();
        String uri = utils.getRequestURI(req);
        if(utils.isEmpty(appCode)) {
            if(appSign.length() > 0) {
                params.put("appCode", appSign);
                String role = trustedRole(params, user, uri);
                log.debug("trustedRole...{}", role);
                if(!"1".equals(role)) {
                    return denyAccess(rsp);
                }
            }
            if(jsonStr == null && params.isEmpty()) { // query
                requestParams(params);
            }
        } else if(!certifyPermit(appSign, appCode, uri)) {
            return denyAccess(rsp);
        }
        log.debug("request... {}", uri);
        if(!certifyParams(params, uri)) { // required parameters
            return invalidParams(rsp);
        }
        if(!isTenant(appSign, params.get(ConfUtil.dbid()), user)) {
            return invalidParams(rsp);
        }
        return setJsonAttr(params);
    }

    /**
     * The user attributes are set before decryption, so they remain even when decryption fails.
     * Decryption is skipped when encryption is configured off or jsonstr is empty, and a failed
     * decryption returns null.
     */
    private Map<String, Object> decryptParams(Map<String, String> user, Map<String, String> token, String jsonStr) {
        String spec = token.get("certId");
        req.setAttribute("user", user);
        req.setAttribute("userId", user.get("userId"));
        req.setAttribute("certId", spec);
        if(!ConfUtil.isEncOmit() && !utils.isEmpty(jsonStr)) {
            jsonStr = Digest.sm4Decrypt(jsonStr, spec); // decrypt with certID
            if(jsonStr == null) {
                return null;
            }
        }
        log.debug("decryptParams...{}", jsonStr);
        return utils.json2Map(jsonStr);
    }

    private void requestParams(Map<String, Object> params) {
        Enumeration<String> names = req.getParameterNames();
        while(names.hasMoreElements()) {
            String key = names.nextElement();
            params.put(key, req.getParameter(key));
        }
    }

    /**
     * With no appSign configured any app passes. Otherwise the app's permitted URIs are cached
     * under "a.<appSign>.<app>" for 3600 seconds, and an empty result denies access without being
     * cached.
     */
    private boolean certifyPermit(String appSign, Object appCode, String uri) {
        if(appSign.length() == 0) {
            return true;
        }
        String app = String.valueOf(appCode);
        String[] arr = { "a.", appSign, ".", app };
        String key = utils.join(arr);
        Map<String, String> permit = redis.hmget(key);
        if(permit.isEmpty()) {
            permit = this.getActionPermit(appSign, app);
            log.debug("certifyPermit...{}", permit);
            if(permit.isEmpty()) {
                return false;
            }
            redis.hmset(key, permit, 3600);
        }
        return permit.containsKey(uri);
    }

    /**
     * Required keys come from configuration, separated by commas or semicolons, so "a,b;c" gives
     * a, b and c; none configured means no check. When mustValid is on, dbid is also required;
     * otherwise a client dbid is dropped.
     */
    private boolean certifyParams(Map<?, ?> params, String uri) {
        String keys = ConfUtil.getValid(uri);
        if(keys.length() == 0) {
            return true;
        }
        if(ConfUtil.mustValid()) {
            keys += "," + ConfUtil.dbid();
        } else if(params.containsKey(ConfUtil.dbid())) {
            params.remove(ConfUtil.dbid());
        }
        return utils.availParams(params, keys.split(",|;"));
    }

    /**
     * The tenant is read from the user's userBase JSON under the appSign. An empty or "0" tenant
     * means unrestricted; otherwise it must equal the requested dbid.
     */
    private boolean isTenant(String appSign, Object dbid, Map<String, String> user) {
        if(appSign.length() > 0 && dbid != null) {
            Map<String, String> userBase = utils.json2Map(user.get("userBase"));
            String tenantId = userBase.get(appSign);
            if(!utils.isEmpty(tenantId) && !"0".equals(tenantId) && !tenantId.equals(dbid)) {
                return false;
            }
        }
        return true;
    }

    private Map<String, String> getActionPermit(String appSign, String appCode) {
        Map<String, Object> where = new HashMap<>();
        where.put("actApp", appSign);
        where.put("actMark", "0");
        where.put("actState", "1");
        // With apiPermit on, actions also match when actPermit is NULL or its JSON holds this
        // appCode or "all".
        if(ConfUtil.apiPermit()) {
            String[] arr = { "({", "actPermit", "} is NULL OR ", utils.jsonExt("actPermit", appCode), "{0} OR ", utils.jsonExt("actPermit", "all"), "{0})" };
            where.put(utils.join(arr), "1");
        }
        log.debug("getActionPermit...{}", where);
        List<Map<String, String>> list = aolai.findList("ACTION", where);
        return aolai.actionRole(list);
    }

    private String trustedRole(Map<String, Object> params, Map<String, String> user, String uri) {
        Map<String, Object> duty = aolai.getRoleParams(params, user);
        // The role lookup key is "<appCode>.<compId>.<dutyId>", checked against the request URI.
        Object[] keys = { params.get("appCode"), duty.get("compId"), duty.get("dutyId") };
        return redis.getActionRole(utils.join(keys, "."), uri);
    }

    private boolean invalidParams(HttpServletResponse rsp) {
        return invalidResult(rsp, "2");
    }

    public boolean invlidToken(HttpServletResponse rsp) {
        return invalidResult(rsp, "3");
    }

    private boolean denyAccess(HttpServletResponse rsp) {
        return invalidResult(rsp, "5");
    }

    /**
     * Writes the result body for a status code (2 invalid params, 3 invalid token, 5 denied). It
     * always returns false so callers can return it directly, and try-with-resources closes the
     * writer.
     */
    private boolean invalidResult(HttpServletResponse rsp, String status) {
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.setCharacterEncoding("UTF-8");
        try (PrintWriter out = rsp.getWriter()) {
            out.write(utils.obj2Str(utils.result(status)));
            out.flush();
        } catch(Exception e) {
            log.error("invalidResult...{}", e.getMessage());
        }
        return false;
    }

    private int getSecond() {
        String sec = req.getParameter("sec");
        // A numeric sec request parameter overrides the configured cache time for ticket specs.
        return utils.isInteger(sec) ? Integer.parseInt(sec) : ConfUtil.cacheTime();
    }
}
