/*
 * Builds SQL for selects, inserts, updates and deletes and runs it over JDBC, opening one
 * connection per call. table() places each table name behind a base taken from the call or from
 * the request's JSON attribute. columns() reads each table's column labels once into a static
 * cache, and where() uses them to drop condition keys that are not columns while binding every
 * value as a placeholder argument. query() assembles FROM, joins, WHERE, ORDER BY and LIMIT for
 * the find methods and returns rows as ordered text maps, while batchAdd() and modify() serve the
 * write methods and return a status map. SQLExceptions are logged and become an empty list or
 * status "0".
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tables on MariaDB through JDBC. Names are quoted aliases, a table's behind the request's base;
 * values are bound.
 */
@Service
public class AolaiService {

    private static Logger log = LoggerFactory.getLogger(AolaiService.class);

    /** The columns of each table, read once. */
    private static Map<String, Set<String>> columns = new ConcurrentHashMap<>();

    @Autowired
    private LayoutService layout;
    @Autowired
    private UtilsService utils;

    /**
     * Spring injects a proxy that resolves to the request bound to the current thread, so any
     * method that reads json() needs such a request; Example.bind binds one outside a servlet
     * container.
     */
    @Autowired
    HttpServletRequest req;

    /**
     * A missing "json" attribute, or one that is neither a map nor JSON object text, reads as an
     * empty map, so the base and the tenant key then come out null.
     */
    private Map<String, Object> json() {
        return utils.obj2Map(req.getAttribute("json"));
    }

    /** Keeps the caches of tenants apart. */
    public String rdsDbid() {
        // The dbid setting names the request field that holds the tenant key, and the key is
        // wrapped in dots: 7 gives ".7." and no field gives "..", as in the test's cache key "p."
        // + URI + ".7.null".
        Object dbid = json().get(ConfUtil.dbid());
        return "." + (dbid == null ? "" : dbid) + ".";
    }

    private Connection connect() throws SQLException {
        // Every query and write opens its own connection from the jdbc.* settings and closes it in
        // try-with-resources; DriverManager keeps no pool.
        return DriverManager.getConnection(ConfUtil.get("jdbc.url"), ConfUtil.get("jdbc.user"), ConfUtil.get("jdbc.password"));
    }

    /** The quoted table name behind the base, or the request's base when it is null. */
    private String table(Object base, String table) {
        // The base is prepended as given, so it must carry its own trailing dot: base "x." with
        // "FIELD" gives x.`FIELD`, and an absent base gives just `FIELD`.
        base = base == null ? json().get("base") : base;
        return (base == null ? "" : base) + "`" + table + "`";
    }

    private Set<String> columns(Connection conn, String table) throws SQLException {
        // Entries are keyed by the full quoted name, base included, and are never removed, so one
        // table under two bases is read twice and a column added later is not seen while the class
        // stays loaded.
        Set<String> cols = columns.get(table);
        if (cols == null) {
            cols = new HashSet<>();
            // LIMIT 0 returns no rows, yet the metadata still lists every column label, which is
            // all the set needs.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " LIMIT 0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    cols.add(rs.getMetaData().getColumnLabel(i));
                }
            }
            columns.put(table, cols);
        }
        return cols;
    }

    private String quote(Collection<String> fields) {
        // No fields means every column: [] gives *, and ["a","b"] gives `a`,`b`.
        return fields.isEmpty() ? "*" : "`" + String.join("`,`", fields) + "`";
    }

    /**
     * The conditions joined by AND, their values added to args. A plain key is a column, compared
     * with "=" (in an ON map with the column its value names); {name} is a column, {0} is "=?", an
     * expression without it gets " ?"; an array or collection expands "?" to "(?,?...)".
     */
    private String where(Map<String, ?> cond, Set<String> cols, List<Object> args, boolean on) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, ?> e : cond.entrySet()) {
            String expr = e.getKey();
            Object val = e.getValue();
            // In an ON map the null key carries the join type ("inner"), so it must not become a
            // condition.
            if (expr == null) {
                continue;
            } else if (!expr.contains("{")) {
                // In an ON map the value names the other table's column, so nothing is bound:
                // {"fieldOrigin":"table"} gives `fieldOrigin`=`table`.
                if (on) {
                    parts.add("`" + expr + "`=`" + val + "`");
                }
                // Outside ON, a plain key that no table of the query has is dropped silently, so
                // extra request fields such as "joint" in the test are ignored.
                if (on || !cols.contains(expr)) {
                    continue;
                }
                // A plain column key is rewritten into the explicit "{name}{0}" form, so both
                // kinds share the code below.
                expr = "{" + expr + "}{0}";
            }
            // Only arrays and collections expand; a map value stays one argument, which prepare
            // later binds as JSON text.
            boolean many = val instanceof Collection || val instanceof Object[];
            List<Object> vals = !many ? Collections.singletonList(val)
                    : val instanceof Collection ? new ArrayList<>((Collection<?>) val) : Arrays.asList((Object[]) val);
            String holder = many ? "(" + String.join(",", Collections.nCopies(vals.size(), "?")) + ")" : "?";
            // The -1 limit keeps trailing empty strings, so "{a}{0}" splits into ["{a}",""] and
            // counts 1; without it the count would be 0 and " ?" would be appended instead.
            int count = expr.split("\\{0\\}", -1).length - 1;
            // With no {0}, the holder is appended: "{fieldSort} >" with 0 becomes "{fieldSort} >
            // ?", and with ["x","y"] it becomes "{fieldSort} > (?,?)".
            expr = count == 0 ? expr + " " + holder : expr.replace("{0}", "=" + holder);
            parts.add(expr.replaceAll("\\{(\\w+)\\}", "`$1`"));
            // Each {0} consumes the values once more, and an expression without {0} still needs
            // them once: "{a}{0} OR {b}{0}" with 5 gives `a`=? OR `b`=? and args [5,5].
            for (int i = 0; i < Math.max(count, 1); i++) {
                args.addAll(vals);
            }
        }
        // An empty map, or one whose keys were all dropped, yields "", which callers use to leave
        // out WHERE.
        return String.join(" AND ", parts);
    }

    private PreparedStatement prepare(Connection conn, String sql, List<Object> args) throws SQLException {
        log.debug("{} {}", sql, args);
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            Object val = args.get(i);
            // Placeholders are 1-based; maps and collections still in args, such as inserted
            // values, are stored as JSON text, so a layoutHead list becomes ["fieldAlias",...].
            ps.setObject(i + 1, val instanceof Map || val instanceof Collection ? utils.obj2Str(val) : val);
        }
        return ps;
    }

    private List<Map<String, String>> query(Object base, Map<String, Map<String, String>> tables, String fields,
            Map<String, ?> cond, Map<String, String> sort, String limit) {
        List<Map<String, String>> list = new ArrayList<>();
        try (Connection conn = connect()) {
            // Gathers the columns of every table in the query, so WHERE may name a column of any
            // joined table.
            Set<String> cols = new HashSet<>();
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT " + fields + " FROM ");
            for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
                String name = table(base, e.getKey());
                cols.addAll(columns(conn, name));
                // Only the first entry finds the SQL still ending in "FROM ", so it becomes the
                // FROM table and its ON map is never read; every later entry becomes a join.
                if (sql.toString().endsWith("FROM ")) {
                    sql.append(name);
                } else {
                    // Only "inner" under the null key gives INNER JOIN; any other value, or none,
                    // gives LEFT JOIN.
                    sql.append("inner".equals(e.getValue().get(null)) ? " INNER" : " LEFT").append(" JOIN ").append(name);
                    // ON arguments enter args before the WHERE ones, matching the order of their
                    // placeholders in the SQL.
                    sql.append(" ON ").append(where(e.getValue(), cols, args, true));
                }
            }
            String where = where(cond, cols, args, false);
            sql.append(where.isEmpty() ? "" : " WHERE " + where);
            List<String> order = new ArrayList<>();
            for (Map.Entry<String, String> e : (sort == null ? Collections.<String, String>emptyMap() : sort).entrySet()) {
                // Any value other than DESC, in any case, sorts ascending: {"fieldSort":""} gives
                // ORDER BY `fieldSort` ASC.
                order.add("`" + e.getKey() + ("DESC".equalsIgnoreCase(e.getValue()) ? "` DESC" : "` ASC"));
            }
            sql.append(order.isEmpty() ? "" : " ORDER BY " + String.join(",", order));
            // The limit is parsed as an int, so text that isn't a number throws
            // NumberFormatException, which the SQLException handler below does not catch.
            sql.append(limit == null ? "" : " LIMIT " + Integer.parseInt(limit));
            try (PreparedStatement ps = prepare(conn, sql.toString(), args); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Every value is read as text, with null staying null, under its column
                        // label; with joins, a label that appears twice keeps the later column's
                        // value at the earlier position.
                        row.put(md.getColumnLabel(i), rs.getString(i));
                    }
                    list.add(row);
                }
            }
        } catch (SQLException e) {
            // On error the rows gathered so far are returned, usually none, so a caller cannot
            // tell a failure from an empty result.
            log.error("query...{}", e.getMessage());
        }
        return list;
    }

    /** Every column for uriKey "", else the columns that the uriKey's layout permits. */
    private String fields(String uriKey) {
        // Selects only the keys of the map that layout.getAliasArray returns for the uriKey and
        // "permit"; an empty map falls back to every column through quote().
        return "".equals(uriKey) ? "*" : quote(layout.getAliasArray(uriKey, "permit").keySet());
    }

    public Map<String, String> findOne(String table, Collection<String> fields, Map<String, Object> cond) {
        List<Map<String, String>> list = query(null, utils.joinCond(table), quote(fields), cond, null, "1");
        // No match gives a new empty map, never null.
        return list.isEmpty() ? new HashMap<>() : list.get(0);
    }

    public List<Map<String, String>> findAll(String table, Map<String, Object> where) {
        return query(null, utils.joinCond(table), "*", where, null, null);
    }

    public List<Map<String, String>> findList(String table, Map<String, Object> where) {
        return findAll(table, where);
    }

    public List<Map<String, String>> findAll(String table, String uriKey, Map<String, Object> cond, Map<String, String> sort) {
        return findAll(utils.joinCond(table), uriKey, cond, sort);
    }

    /** tables: the main table first, then each joined table with its ON map (null key: join type). */
    public List<Map<String, String>> findAll(Map<String, Map<String, String>> tables, String uriKey,
            Map<String, Object> cond, Map<String, String> sort) {
        return query(null, tables, fields(uriKey), cond, sort, null);
    }

    /** args: base (null for the request's), table, uriKey, limit. */
    public List<Map<String, String>> findAll(Map<String, Object> cond, Map<String, String> sort, String[] args) {
        // A null args[3] means no LIMIT, and an array shorter than four throws
        // ArrayIndexOutOfBoundsException.
        return query(args[0], utils.joinCond(args[1]), fields(args[2]), cond, sort, args[3]);
    }

    private Map<String, String> result(boolean success) {
        return utils.result(success ? "1" : "0");
    }

    /** Inserts the items in one transaction; with dupl a duplicate key updates the given columns. */
    public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, boolean dupl) {
        try (Connection conn = connect()) {
            String name = table(null, table);
            Set<String> cols = columns(conn, name);
            // With auto-commit off, every item lands together at the commit below; an SQLException
            // on any item skips that commit.
            conn.setAutoCommit(false);
            int rows = 0;
            for (Map<String, Object> item : items) {
                List<String> keys = new ArrayList<>(item.keySet());
                // Keys that aren't columns of the table are dropped, so items may carry extra
                // fields and may differ in the columns they insert.
                keys.retainAll(cols);
                List<Object> args = new ArrayList<>();
                List<String> upd = new ArrayList<>();
                for (String key : keys) {
                    args.add(item.get(key));
                    // VALUES(col) stands for the value this insert would have written, so a
                    // duplicate key overwrites every given column with the new value.
                    upd.add("`" + key + "`=VALUES(`" + key + "`)");
                }
                String sql = "INSERT INTO " + name + " (" + quote(keys) + ") VALUES ("
                        + String.join(",", Collections.nCopies(keys.size(), "?")) + ")";
                try (PreparedStatement ps = prepare(conn, dupl ? sql + " ON DUPLICATE KEY UPDATE " + String.join(",", upd) : sql, args)) {
                    // Counts affected rows over all items, so an empty item list reports "0".
                    rows += ps.executeUpdate();
                }
            }
            conn.commit();
            return result(rows > 0);
        } catch (SQLException e) {
            log.error("batchAdd...{}", e.getMessage());
            return result(false);
        }
    }

    public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
        return batchAdd(table, Collections.singletonList(data), dupl);
    }

    /** UPDATE with the item's columns, or field = field - 1 when item is null; DELETE without both. */
    private Map<String, String> modify(String table, Map<String, Object> item, String field, Map<String, Object> cond) {
        try (Connection conn = connect()) {
            String name = table(null, table);
            Set<String> cols = columns(conn, name);
            List<Object> args = new ArrayList<>();
            List<String> sets = new ArrayList<>();
            if (field != null) {
                sets.add("`" + field + "`=`" + field + "`-1");
            }
            for (Map.Entry<String, Object> e : (item == null ? Collections.<String, Object>emptyMap() : item).entrySet()) {
                // Item keys that aren't columns are skipped, as in batchAdd.
                if (cols.contains(e.getKey())) {
                    sets.add("`" + e.getKey() + "`=?");
                    args.add(e.getValue());
                }
            }
            // DELETE only when both item and field are null; a decrement alone still gives an
            // UPDATE.
            String sql = item == null && field == null ? "DELETE FROM " + name : "UPDATE " + name + " SET " + String.join(",", sets);
            // Built after the SET values so that its arguments follow theirs in args, matching the
            // order of the placeholders.
            String where = where(cond, cols, args, false);
            // With an empty WHERE, the statement applies to every row of the table.
            try (PreparedStatement ps = prepare(conn, where.isEmpty() ? sql : sql + " WHERE " + where, args)) {
                return result(ps.executeUpdate() > 0);
            }
        } catch (SQLException e) {
            log.error("modify...{}", e.getMessage());
            return result(false);
        }
    }

    public Map<String, String> update(String table, Map<String, Object> item, Map<String, Object> cond) {
        return modify(table, item, null, cond);
    }

    public Map<String, String> delete(String table, Map<String, Object> where) {
        return modify(table, null, null, where);
    }

    public Map<String, String> decrSort(String table, String field, Map<String, Object> cond) {
        // Lowers the field by one in every matching row, so a fieldSort of 4 becomes 3.
        return modify(table, null, field, cond);
    }

    /** Each action's URI, permitted. */
    public Map<String, String> actionRole(List<Map<String, String>> list) {
        // Duplicate URIs collapse to one key, kept in first-seen order.
        Map<String, String> role = new LinkedHashMap<>();
        for (Map<String, String> item : list) {
            role.put(item.get("actUri"), "1");
        }
        return role;
    }

    /** compId and dutyId of the params, else of the user. */
    public Map<String, Object> getRoleParams(Map<String, Object> params, Map<String, String> user) {
        Map<String, Object> duty = new HashMap<>();
        for (String key : new String[] { "compId", "dutyId" }) {
            // A null, "" or empty value in params falls back to the user's value: params
            // {"compId":""} with the user's compId "c1" gives "c1".
            duty.put(key, utils.isEmpty(params.get(key)) ? user.get(key) : params.get(key));
        }
        return duty;
    }
}
