/*
 * Loads config.properties from the classpath root once, when the class is first used, and serves
 * settings through get(), which prefers a system property of the same name, then the file, then
 * "", and trims the result. The boolean accessors need exactly "true". invoke() runs a
 * class.method named by a setting through reflection. getOpKey() and opExpr() turn a request
 * operator and value into the "{alias} op" key and the value that AolaiService.where reads.
 */
package cn.ps1.aolai.utils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings from config.properties, read once. A system property of the same name overrides a value.
 */
public class ConfUtil {

    private static Logger log = LoggerFactory.getLogger(ConfUtil.class);

    private static Properties conf = new Properties();

    /**
     * The operators that getOpKey accepts; any other falls back to "=".
     */
    private static List<String> ops = Arrays.asList("=", "<>", ">", ">=", "<", "<=", "like", "in");

    static {
        try (InputStream in = ConfUtil.class.getResourceAsStream("/config.properties")) {
            // A missing file makes the stream null and load fails; the error is logged, and every
            // setting then comes from system properties or reads as "".
            conf.load(in);
        } catch (Exception e) {
            log.error("config.properties...{}", e.getMessage());
        }
    }

    private ConfUtil() {
    }

    public static String get(String key) {
        return System.getProperty(key, conf.getProperty(key, "")).trim();
    }

    private static boolean isTrue(String key) {
        // Case matters: "TRUE" reads as false.
        return "true".equals(get(key));
    }

    public static String appKey() {
        return get("appKey");
    }

    public static String appSign() {
        return get("appSign");
    }

    public static boolean isApiOpen() {
        return isTrue("apiOpen");
    }

    public static boolean apiPermit() {
        return isTrue("apiPermit");
    }

    public static boolean isEncOmit() {
        return isTrue("encOmit");
    }

    public static boolean mustValid() {
        return isTrue("mustValid");
    }

    public static boolean dataIsolation() {
        return isTrue("dataIsolation");
    }

    public static String baseName() {
        return get("baseName");
    }

    public static String baseDot() {
        return get("baseDot");
    }

    public static String dbid() {
        return get("dbid");
    }

    public static String[] locales() {
        // An unset value gives one empty locale, [""].
        return get("locales").split(",");
    }

    public static int cacheTime() {
        // An unset or non-numeric value throws NumberFormatException.
        return Integer.parseInt(get("cacheTime"));
    }

    /** The required parameters of a URI, set as valid{uri}. */
    public static String getValid(String uri) {
        // The uri "/x" reads the setting "valid/x".
        return get("valid" + uri);
    }

    /** Calls the method that the setting name names as class.method; null when unset or failing. */
    public static Object invoke(Object obj, String name, Object... args) {
        String entry = get(name);
        // The last dot splits class from method, so "a.b.C.run" gives the class a.b.C and the
        // method run; a setting with no dot returns null.
        int dot = entry.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            // With an object, the class part of the setting is ignored and the object's own class
            // is searched; with null, the method must be static.
            Class<?> clazz = obj == null ? Class.forName(entry.substring(0, dot)) : obj.getClass();
            for (Method m : clazz.getMethods()) {
                // Calls the first public method with that name and parameter count, without
                // checking parameter types.
                if (m.getName().equals(entry.substring(dot + 1)) && m.getParameterCount() == args.length) {
                    return m.invoke(obj, args);
                }
            }
        } catch (Exception e) {
            log.error("invoke {}...{}", name, e.getMessage());
        }
        return null;
    }

    public static Object opExpr(Object key, Object val) {
        // like wraps the value for a contains match: "in" becomes "%in%".
        return "like".equals(key) ? "%" + val + "%" : val;
    }

    public static String getOpKey(String alias, Object key) {
        // ("type","like") gives "{type} like", and an unknown operator such as "~" gives "{type}
        // =".
        return "{" + alias + "} " + (ops.contains(key) ? key : "=");
    }
}
