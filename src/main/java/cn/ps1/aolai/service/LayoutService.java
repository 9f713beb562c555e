/*
 * Keeps a per-URI list layout in LAYOUT records: a JSON array of field aliases (layoutHead),
 * paired by index with a JSON array of option maps (layoutOpts). Field edits (add, delete, update,
 * reorder) write FIELD rows first. They then rebuild the shared layout, whose operator is "", from
 * the field list and delete every cached copy for that URI. Reads go through getLayoutBy, which
 * caches the layout columns in Redis per URI, database id and user. Readers then keep only entries
 * whose permit option is "1".
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LayoutService {

    private static Logger log = LoggerFactory.getLogger(LayoutService.class);

    /**
     * The LAYOUT columns used as both the select list and the set of keys copied into the Redis
     * hash; being a HashSet, their order is not defined.
     */
    private static Set<String> loSet = new HashSet<>();

    static {
        loSet.add("layoutHead");
        loSet.add("layoutOpts");
        loSet.add("layoutJoint");
    }

    @Autowired
    private AolaiService aolai;
    @Autowired
    private RedisService redis;
    @Autowired
    private UtilsService utils;

    @Autowired
    HttpServletRequest req;

    /**
     * Resolves the layout for the request's userId attribute, then maps each permitted alias to
     * one option value.
     */
    Map<String, String> getAliasArray(Object uriKey, String key) {
        return this.getAliasArray(this.getLayoutBy(uriKey), key);
    }

    /**
     * Pairs head[i] with opts[i] up to the shorter array. For example, head ["a","b"] with opts
     * [{permit:"1",width:"80"},{permit:"0"}] and key "width" gives {a=80}. A repeated alias keeps
     * its first position but takes the later value.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getAliasArray(Map<String, String> item, String key) {
        List<String> head = utils.json2List(item.get("layoutHead"));
        List<Map<String, String>> opts = utils.json2List(item.get("layoutOpts"));
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < head.size() && i < opts.size(); i++) {
            Map<String, String> opt = opts.get(i);
            if ("1".equals(opt.get("permit"))) {
                map.put(head.get(i), opt.get(key));
            }
        }
        log.debug("getAliasArray...{}", map);
        return map;
    }

    /**
     * Same pairing as getAliasArray, but each permitted alias keeps its whole option map, in
     * layout order.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> getAliasOpts(Map<String, String> item) {
        List<String> head = utils.json2List(item.get("layoutHead"));
        List<Map<String, String>> opts = utils.json2List(item.get("layoutOpts"));
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (int i = 0; i < head.size() && i < opts.size(); i++) {
            Map<String, String> opt = opts.get(i);
            if ("1".equals(opt.get("permit"))) {
                map.put(head.get(i), opt);
            }
        }
        return map;
    }

    private Map<String, String> getLayoutBy(Object uriKey) {
        return this.getLayoutBy(uriKey, req.getAttribute("userId"));
    }

    /**
     * The key concatenates URI, database id and user without separators. An empty hash means a
     * cache miss, so the row is reloaded and stored for 3600 seconds. An empty userId reads only
     * the shared row.
     */
    private Map<String, String> getLayoutBy(Object uriKey, Object userId) {
        // cached per uri, database and user for an hour
        String rk = "p." + uriKey + aolai.rdsDbid() + userId;
        Map<String, String> layout = redis.hmget(rk);
        if (layout.isEmpty()) {
            String[] loArr = loSet.toArray(new String[loSet.size()]);
            Map<String, String> item;
            if ("".equals(userId)) {
                item = this.getLayoutOne(uriKey);
            } else {
                item = this.getLayoutOne(uriKey, userId);
            }
            // Only the loSet columns are cached.
            layout = utils.newMap(item, loArr);
            redis.hmset(rk, layout, 3600);
        }
        return layout;
    }

    /**
     * The shared layout is the row whose operator is the empty string.
     */
    private Map<String, String> getLayoutOne(Object uriKey) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("layoutUri", uriKey);
        cond.put("layoutOper", "");
        return aolai.findOne("LAYOUT", loSet, cond);
    }

    /**
     * The IN condition matches the user's row and the shared row. Sorting the operator descending
     * puts a non-empty user id before "", so the user's own layout wins. Unlike the shared lookup,
     * this throws noDataFound when neither row exists.
     */
    private Map<String, String> getLayoutOne(Object uriKey, Object userId) {
        Map<String, String> sort = new HashMap<>();
        sort.put("layoutOper", "DESC");
        String[] args = { null, "LAYOUT", "", "1" };
        Map<String, Object> cond = this.layoutCond(uriKey, userId);
        List<Map<String, String>> list = aolai.findAll(cond, sort, args);
        log.debug("getLayoutOne...{}", list);
        if (list.isEmpty()) {
            throw new FailedException("noDataFound");
        }
        return list.get(0);
    }

    private Map<String, Object> layoutCond(Object uriKey, Object userId) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("layoutUri", uriKey);
        String[] userArr = { (String) userId, "" };
        cond.put(utils.pHolder("layoutOper", "in"), userArr);
        return cond;
    }

    /**
     * The trailing wildcard drops the cached layout of every user of this URI in the current
     * database, not only the caller's.
     */
    void clearLayout(Object uriKey) {
        redis.delKeys("p." + uriKey + aolai.rdsDbid() + "*");
    }

    public Map<String, String> addFieldItem() {
        String[] keys = { "fieldUri", "fieldOrigin", "fieldAlias" };
        Map<String, Object> data = utils.jsonParams(keys);
        Object uriKey = data.get("fieldUri");
        List<Map<String, String>> list = this.getFields(uriKey);
        // Appends the new field at the end: with three fields sorted 0 to 2, it gets sort 3.
        data.put("fieldSort", list.size());
        // Marks the field as custom, which is the only kind delFieldItem may remove.
        data.put("fieldCustom", "1");
        Map<String, String> opts = utils.obj2Map(data.get("fieldOpts"));
        if (!"1".equals(opts.get("permit"))) {
            opts.put("permit", "0");
        }
        if (utils.isFailed(aolai.addRecord("FIELD", data, true))) {
            throw new FailedException();
        }
        Map<String, String> item = new HashMap<>();
        item.put("fieldAlias", String.valueOf(data.get("fieldAlias")));
        item.put("fieldOpts", utils.obj2Str(opts));
        // Adding the new field to the already-loaded list lets the shared layout be rebuilt
        // without querying FIELD again.
        list.add(item);
        return this.setLayoutItem(uriKey, list);
    }

    public Map<String, String> delFieldItem() {
        String[] keys = { "fieldUri", "fieldAlias" };
        Map<String, Object> where = utils.jsonParams(keys);
        Object uriKey = where.get("fieldUri");
        List<Map<String, String>> list = this.getFields(uriKey);
        // idx ends at the matched position, or at list.size() when no alias matches, in which case
        // no later sort values are shifted.
        int idx = 0;
        for (; idx < list.size(); idx++) {
            if (list.get(idx).get("fieldAlias").equals(where.get("fieldAlias"))) {
                if (!"1".equals(list.get(idx).get("fieldCustom"))) {
                    throw new FailedException("cantRemove");
                }
                list.remove(idx);
                break;
            }
        }
        if (utils.isFailed(aolai.delete("FIELD", where))) {
            throw new FailedException();
        }
        Map<String, Object> cond = new HashMap<>();
        cond.put("fieldUri", uriKey);
        // Rows with fieldSort above the removed position are passed to decrSort so the remaining
        // order closes the gap.
        cond.put(utils.pHolder("fieldSort", ">"), idx);
        aolai.decrSort("FIELD", "fieldSort", cond);
        return this.setLayoutItem(uriKey, list);
    }

    /**
     * Builds the shared layout from a field list in its order. Head is the aliases and opts is
     * each fieldOpts value, so both arrays stay index-aligned.
     */
    private <T> Map<String, String> setLayoutItem(Object uriKey, List<Map<String, T>> list) {
        Map<String, Object> params = new HashMap<>();
        params.put("layoutUri", uriKey);
        params.put("layoutHead", utils.obj2Str(utils.getArr(list, "fieldAlias")));
        params.put("layoutOpts", utils.obj2Str(utils.getArr(list, "fieldOpts")));
        params.put("layoutOper", "");
        params.put("layoutState", "1");
        return this.setLayoutItem(params);
    }

    private Map<String, String> setLayoutItem(Map<String, Object> params) {
        Map<String, String> result = aolai.addRecord("LAYOUT", params, true);
        if (utils.isSuccess(result)) {
            // The cache is cleared only after a successful write, so a failed write leaves cached
            // layouts as they were.
            clearLayout(params.get("layoutUri"));
        }
        return result;
    }

    /**
     * Saves the caller's own layout. Permission comes from the caller's effective layout (own or
     * shared), so a submitted column is permitted only if it already was there. For example,
     * permitted {a,b} and submitted head [a,c] gives c permit "0". It throws noDataFound if no
     * layout exists, and the cache clear afterwards covers all users of the URI.
     */
    public Map<String, String> setLayoutItem() {
        String[] keys = { "layoutUri", "layoutHead", "layoutOpts" };
        Map<String, Object> params = utils.jsonParams(keys);
        Object userId = req.getAttribute("userId");
        Map<String, String> item = this.getLayoutOne(params.get("layoutUri"), userId);
        Map<String, String> permit = this.getAliasArray(item, "permit");
        List<String> head = utils.obj2List(params.get("layoutHead"));
        List<Map<String, String>> opts = utils.obj2List(params.get("layoutOpts"));
        for (int i = 0; i < head.size() && i < opts.size(); i++) {
            Map<String, String> opt = opts.get(i);
            opt.put("permit", permit.get(head.get(i)) == null ? "0" : "1");
        }
        params.put("layoutOpts", utils.obj2Str(opts));
        params.put("layoutHead", utils.obj2Str(head));
        params.put("layoutOper", userId);
        return this.setLayoutItem(params);
    }

    /**
     * Updates the options of one field matched by URI and alias, normalizing permit to "0" unless
     * it is exactly "1". It then rebuilds the shared layout from a fresh field query.
     */
    public Map<String, String> setFieldItem() {
        String[] keys = { "fieldUri", "fieldAlias", "fieldOpts" };
        Map<String, Object> params = utils.jsonParams(keys);
        Map<String, String> opts = utils.obj2Map(params.get("fieldOpts"));
        if (!"1".equals(opts.get("permit"))) {
            opts.put("permit", "0");
        }
        Map<String, Object> item = new HashMap<>();
        item.put("fieldOpts", utils.obj2Str(opts));
        Map<String, Object> cond = utils.newMap(params, new String[] { "fieldUri", "fieldAlias" });
        Map<String, String> result = aolai.update("FIELD", item, cond);
        if (utils.isSuccess(result)) {
            Object uriKey = params.get("fieldUri");
            return this.setLayoutItem(uriKey, this.getFields(uriKey));
        }
        return result;
    }

    /**
     * Rewrites every field of a URI in the submitted order. The request must carry exactly as many
     * items as stored fields, and each alias must exist. The position in the list becomes
     * fieldSort, map-valued fieldOpts are serialized to JSON text, and the shared layout is
     * rebuilt from the items themselves.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> setFieldItems() {
        String[] keys = { "fieldUri", "items" };
        Map<String, Object> params = utils.jsonParams(keys);
        Object uriKey = params.get("fieldUri");
        List<Map<String, String>> list = this.getFields(uriKey);
        List<Map<String, Object>> items = utils.obj2List(params.get("items"));
        if (list.isEmpty() || list.size() != items.size()) {
            return utils.invalidParams();
        }
        // Every row keeps the fieldOrigin of its own field.
        Map<String, Map<String, String>> origins = utils.list2Map(list, "fieldAlias");
        Set<String> set = utils.toSet(list, "fieldAlias");
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            if (!set.contains(item.get("fieldAlias"))) {
                return utils.invalidParams();
            }
            Object opts = item.get("fieldOpts");
            if (opts instanceof Map) {
                item.put("fieldOpts", utils.obj2Str(opts));
            }
            item.put("fieldOrigin", origins.get(item.get("fieldAlias")).get("fieldOrigin"));
            item.put("fieldUri", uriKey);
            item.put("fieldSort", i);
        }
        Map<String, String> result = aolai.batchAdd("FIELD", items, true);
        if (utils.isSuccess(result)) {
            return this.setLayoutItem(uriKey, items);
        }

        return result;
    }

    private List<Map<String, String>> getFields(Object uriKey) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("fieldUri", uriKey);
        Map<String, String> sort = new HashMap<>();
        sort.put("fieldSort", "");
        return aolai.findAll("FIELD", "", cond, sort);
    }

    /**
     * With all="1" every joined field row is returned; otherwise rows are filtered and ordered by
     * the caller's layout.
     */
    public List<Map<String, String>> getFieldsBy() {
        String[] keys = { "fieldUri" };
        Map<String, Object> params = utils.jsonParams(keys);
        Object uriKey = params.get("fieldUri");
        List<Map<String, String>> fieldList = this.getFieldsBy(uriKey);
        log.debug("getFieldsBy...{}", fieldList);
        if ("1".equals(params.get("all"))) {
            return fieldList;
        }
        return layout(fieldList, uriKey, params);
    }

    /**
     * Joins FIELD with GMETA, matching fieldOrigin to table and fieldAlias to alias, ordered by
     * fieldSort ascending.
     */
    public List<Map<String, String>> getFieldsBy(Object uriKey) {
        Map<String, Map<String, String>> tables = utils.joinCond("FIELD");
        Map<String, String> metaCond = new HashMap<>();
        metaCond.put("fieldOrigin", "table");
        metaCond.put("fieldAlias", "alias");
        tables.put("GMETA", metaCond);
        Map<String, Object> cond = new HashMap<>();
        cond.put("fieldUri", uriKey);
        Map<String, String> sort = new HashMap<>();
        sort.put("fieldSort", "ASC");
        return aolai.findAll(tables, "getFieldList", cond, sort);
    }

    /**
     * Output follows the layout's alias order, not fieldSort. It includes only permitted aliases
     * that still have a field row. Hidden ones are dropped unless show is "1". Each kept row is
     * changed in place to carry its layout options as JSON text.
     */
    private List<Map<String, String>> layout(List<Map<String, String>> list, Object uriKey, Map<String, Object> params) {
        Object show = params.get("show");
        Map<String, Map<String, String>> alias = this.getAliasOpts(this.getLayoutBy(uriKey));
        Map<String, Map<String, String>> items = utils.list2Map(list, "fieldAlias");
        log.debug("layout...{}", alias);
        List<Map<String, String>> fields = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : alias.entrySet()) {
            Map<String, String> item = items.get(e.getKey());
            Map<String, String> opts = e.getValue();
            // A layout may still list a field that was deleted since.
            if (item == null || !"1".equals(show) && "1".equals(opts.get("hide"))) {
                continue;
            }
            item.put("layoutOpts", utils.obj2Str(e.getValue()));
            fields.add(item);
        }
        return fields;
    }

    /**
     * Splits joint filters, given as alias to {key, val}, between join conditions and plain
     * parameters. The shared layout's layoutJoint maps a field origin to its join condition map.
     * When that map exists and the value from ConfUtil.opExpr is text, the condition is added to
     * the join and the join is marked inner under a null key. Otherwise the condition goes into
     * params, which the caller's map receives. With no joint keys, every field of the URI is read.
     */
    public Map<String, Map<String, String>> jointTables(Map<String, Object> params) {
        Map<String, Map<String, Object>> joint = utils.obj2Map(params.get("joint"));
        Map<String, Object> where = utils.newMap(params, "fieldUri");
        if(!utils.isEmpty(joint.keySet())) {
            where.put(utils.pHolder("fieldAlias", "in"), joint.keySet());
        }
        List<Map<String, String>> list = aolai.findAll("FIELD", where);
        Map<String, String> layoutOne = this.getLayoutBy(where.get("fieldUri"), "");
        Map<String, Map<String, String>> tables= utils.json2Map(layoutOne.get("layoutJoint"));
        for(Map<String, String> field: list) {
            String alias = field.get("fieldAlias");
            Map<String, Object> map = joint.get(alias);
            if(!utils.isEmpty(map)) {
                Map<String, String> cond = tables.get(field.get("fieldOrigin"));
                Object key = map.get("key");
                Object val = map.get("val");
                val = ConfUtil.opExpr(key, val);
                String fieldKey = ConfUtil.getOpKey(alias, key);
                if(cond != null && val instanceof CharSequence) {
                    cond.put(fieldKey, String.valueOf(val));
                    cond.put(null, "inner");
                } else {
                    params.put(fieldKey, val);
                }
            }
        }
        return tables;
    }
}
