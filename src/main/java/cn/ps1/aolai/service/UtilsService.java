/*
 * Converts between objects and JSON with one shared Jackson mapper, builds the status maps that
 * services return ("1" success, "0" failure in AolaiService, "2" invalid parameters), and reads
 * the request's "json" and "user" attributes. Reading is lenient: obj2Map and obj2List pass
 * through values already of the type, parse JSON text, and otherwise fall back to an empty
 * collection, while obj2Str wraps failures in FailedException. jsonParams and availParams check
 * required keys with isEmpty, and the list helpers reshape the rows that AolaiService returns.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversion, result maps, request parameters and small collection helpers.
 */
@Service
public class UtilsService {

    private static ObjectMapper mapper = new ObjectMapper();

    @Autowired
    HttpServletRequest req;

    /**
     * A value already of the type is returned as the same object; JSON text is parsed; the JSON
     * literal null, text of another shape such as "[1]" read as a map, and every non-string give
     * the empty value.
     */
    private <T> T readJson(Object obj, Class<T> clazz, T empty) {
        if (clazz.isInstance(obj)) {
            return clazz.cast(obj);
        }
        try {
            if (obj instanceof String) {
                T val = mapper.readValue((String) obj, clazz);
                return val == null ? empty : val;
            }
        } catch (Exception e) {
            // bad JSON reads as empty
        }
        return empty;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> obj2List(Object obj) {
        return readJson(obj, List.class, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> obj2Map(Object obj) {
        return readJson(obj, Map.class, new LinkedHashMap<>());
    }

    public <T> List<T> json2List(String str) {
        return obj2List(str);
    }

    public <T> Map<String, T> json2Map(String str) {
        return obj2Map(str);
    }

    public String obj2Str(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            // Turns Jackson's checked exception into the unchecked FailedException, keeping its
            // message.
            throw new FailedException(e.getMessage());
        }
    }

    /** A copy of those keys that the map holds. */
    public <T> Map<String, T> newMap(Map<String, T> map, String... keys) {
        // A key held with a null value is still copied; absent keys are left out.
        Map<String, T> copy = new HashMap<>();
        for (String key : keys) {
            if (map.containsKey(key)) {
                copy.put(key, map.get(key));
            }
        }
        return copy;
    }

    public String pHolder(String field, String op) {
        // Gives the expression form that AolaiService.where reads: ("fieldSort", ">") yields
        // "{fieldSort} >", to which where appends " ?".
        return "{" + field + "} " + op;
    }

    /** The request's parameters, when each of the keys is given. */
    public Map<String, Object> jsonParams(String[] keys) {
        // Throws "invalidParams" when any key is absent, null, "" or empty; keys beyond those are
        // kept in the result.
        Map<String, Object> params = obj2Map(req.getAttribute("json"));
        if (!availParams(params, keys)) {
            throw new FailedException("invalidParams");
        }
        return params;
    }

    public boolean isSuccess(Map<String, String> result) {
        // A map without a status counts as failed.
        return "1".equals(result.get("status"));
    }

    public boolean isFailed(Map<String, String> result) {
        return !isSuccess(result);
    }

    public Map<String, String> result(String status) {
        Map<String, String> result = new HashMap<>();
        result.put("status", status);
        return result;
    }

    public Map<String, String> invalidParams() {
        return result("2");
    }

    /** The key's values in list order; a JSON object's text is read as a map. */
    public <T> List<Object> getArr(List<Map<String, T>> list, String key) {
        List<Object> arr = new ArrayList<>();
        for (Map<String, T> item : list) {
            Object val = item.get(key);
            // Only strings starting with "{" are parsed, and bad JSON there becomes an empty map;
            // other values, null included, are added unchanged.
            arr.add(val instanceof String && ((String) val).startsWith("{") ? obj2Map(val) : val);
        }
        return arr;
    }

    public Set<String> toSet(List<Map<String, String>> list, String key) {
        Set<String> set = new HashSet<>();
        for (Map<String, String> item : list) {
            // Duplicate values collapse; a row without the key adds null.
            set.add(item.get(key));
        }
        return set;
    }

    public Map<String, Map<String, String>> list2Map(List<Map<String, String>> list, String key) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (Map<String, String> item : list) {
            // A later row with the same key replaces the earlier one but keeps its position.
            map.put(item.get(key), item);
        }
        return map;
    }

    /** Join conditions, the main table first. */
    public Map<String, Map<String, String>> joinCond(String table) {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        // LinkedHashMap keeps the main table first, which query relies on to pick the FROM table;
        // this empty ON map is never read.
        tables.put(table, new HashMap<>());
        return tables;
    }

    public boolean isEmpty(Object obj) {
        if (obj == null || "".equals(obj)) {
            return true;
        } else if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        } else if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object, numbers and the string "0" included, counts as present; only arrays of
        // length 0 count as empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public boolean findIn(Object[] arr, Object val) {
        for (Object item : arr) {
            if (item.equals(val)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> userSelf(HttpServletRequest req) {
        Object user = req.getAttribute("user");
        return user instanceof Map ? (Map<String, String>) user : new HashMap<>();
    }

    public String getRequestURI(HttpServletRequest req) {
        // Strips the context path: "/app/x" under "/app" gives "/x".
        return req.getRequestURI().substring(req.getContextPath().length());
    }

    public boolean availParams(Map<?, ?> map, String[] keys) {
        for (String key : keys) {
            if (isEmpty(map.get(key))) {
                return false;
            }
        }
        return true;
    }

    public String join(Object[] arr) {
        return join(arr, "");
    }

    public String join(Object[] arr, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(i > 0 ? sep : "").append(arr[i]);
        }
        return sb.toString();
    }

    /** A condition that the JSON array in the field contains val, given as an escaped literal. */
    public String jsonExt(String field, Object val) {
        // Backslashes and single quotes are doubled for the SQL literal, so it's becomes it''s.
        String str = String.valueOf(val).replace("\\", "\\\\").replace("'", "''");
        return "JSON_CONTAINS({" + field + "}, JSON_QUOTE('" + str + "'))";
    }

    public boolean isInteger(String str) {
        // At most nine digits keeps the value within int range, so "999999999" passes and
        // "1234567890" fails; a plus sign or spaces fail too.
        return str != null && str.matches("-?\\d{1,9}");
    }
}
