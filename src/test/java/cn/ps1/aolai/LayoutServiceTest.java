/*
 * Tests LayoutService against the database and Redis through the helpers it inherits. Each test
 * starts from the same fixture: three FIELD rows for URI, joined with their GMETA rows, and a
 * default LAYOUT row whose head, options and joint match them. Requests are set up with as() or
 * request() and then the service method is called. The tests check the stored rows, the layout's
 * JSON columns and the cache's time to live afterwards.
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ps1.aolai.utils.FailedException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LayoutServiceTest extends ServiceTest {

    /**
     * Options as the database returns them, as JSON text; the same text is written when a map is
     * inserted.
     */
    static final String PERMIT = "{\"permit\":\"1\"}";
    static final String HIDDEN = "{\"permit\":\"1\",\"hide\":\"1\"}";
    static final String DENIED = "{\"permit\":\"0\"}";

    /** The URI shows FIELD joined with GMETA: fieldAlias, a hidden fieldSort and a denied type. */
    @BeforeEach
    void fields() {
        request();
        // Groups of four: origin table, alias, type and options; the alias's position gives its
        // fieldSort, so 0, 1 and 2.
        String[] rows = { "FIELD", "fieldAlias", "varchar", PERMIT, "FIELD", "fieldSort", "int", HIDDEN, "GMETA", "type", "varchar", DENIED };
        for (int i = 0; i < rows.length; i += 4) {
            // With dupl true, the fixture upserts, so repeated runs leave one row per key.
            aolai.addRecord("GMETA", map("table", rows[i], "alias", rows[i + 1], "type", rows[i + 2]), true);
            aolai.addRecord("FIELD", map("fieldUri", URI, "fieldAlias", rows[i + 1], "fieldOrigin", rows[i], "fieldSort", i / 4, "fieldOpts", rows[i + 3]), true);
        }
        // layoutOper "" marks the default layout; in layoutJoint, GMETA joins FIELD on fieldOrigin
        // = table and fieldAlias = alias.
        aolai.addRecord("LAYOUT", map("layoutUri", URI, "layoutOper", "", "layoutHead", List.of("fieldAlias", "fieldSort", "type"),
                "layoutOpts", "[" + PERMIT + "," + HIDDEN + "," + DENIED + "]",
                "layoutJoint", "{\"FIELD\":{},\"GMETA\":{\"fieldOrigin\":\"table\",\"fieldAlias\":\"alias\"}}"), true);
    }

    Map<String, String> field(String alias) {
        // An empty field set selects every column.
        return aolai.findOne("FIELD", Set.of(), map("fieldUri", URI, "fieldAlias", alias));
    }

    Map<String, String> layout(String oper) {
        return aolai.findOne("LAYOUT", Set.of(), map("layoutUri", URI, "layoutOper", oper));
    }

    List<Object> aliases() {
        return utils.getArr(layout.getFieldsBy(), "fieldAlias");
    }

    void addField(String alias, String permit) {
        as(map("fieldUri", URI, "fieldOrigin", "GMETA", "fieldAlias", alias, "fieldOpts", map("permit", permit)));
        assertEquals("1", layout.addFieldItem().get("status"));
    }

    @Test
    void addFieldItem() {
        // a read caches the layout for an hour, a write drops it
        as(map("fieldUri", URI));
        assertEquals(List.of("fieldAlias"), aliases());
        // The key has no dbid, hence "..", and about one hour of life remains.
        assertTrue(ttl("p." + URI + "..null") > 3500);
        addField("alias", "1");
        // -2 is Redis's answer for a key that does not exist.
        assertEquals(-2, ttl("p." + URI + "..null"));
        // A permit other than "1" is stored as DENIED, as the next assertion shows.
        addField("table", "x");
        // Added fields follow the three fixture fields, so "alias" got sort 3 and "table" gets 4,
        // marked fieldCustom "1".
        assertEquals(map("fieldUri", URI, "fieldAlias", "table", "fieldOrigin", "GMETA", "fieldSort", "4", "fieldCustom", "1", "fieldOpts", DENIED), field("table"));
        assertEquals("[\"fieldAlias\",\"fieldSort\",\"type\",\"alias\",\"table\"]", layout("").get("layoutHead"));
        assertEquals("[" + PERMIT + "," + HIDDEN + "," + DENIED + "," + PERMIT + "," + DENIED + "]", layout("").get("layoutOpts"));
        as(map("fieldUri", URI));
        // Only permitted, unhidden fields are listed: fieldSort is hidden, and type and table are
        // denied.
        assertEquals(List.of("fieldAlias", "alias"), aliases());
        as(map("fieldOrigin", "GMETA", "fieldAlias", "table"));
        // Without fieldUri, the call is refused.
        assertEquals("invalidParams", assertThrows(FailedException.class, layout::addFieldItem).getMessage());
    }

    @Test
    void delFieldItem() {
        addField("alias", "1");
        addField("table", "1");
        as(map("fieldUri", URI, "fieldAlias", "alias"));
        assertEquals("1", layout.delFieldItem().get("status"));
        // Removing "alias" at sort 3 moves "table" from 4 down to 3.
        assertEquals("3", field("table").get("fieldSort"));
        assertEquals("[\"fieldAlias\",\"fieldSort\",\"type\",\"table\"]", layout("").get("layoutHead"));
        // type is a fixture field with fieldCustom "0", and the service refuses to remove it with
        // cantRemove.
        as(map("fieldUri", URI, "fieldAlias", "type"));
        assertEquals("cantRemove", assertThrows(FailedException.class, layout::delFieldItem).getMessage());
    }

    @Test
    void setFieldItem() {
        as(map("fieldUri", URI, "fieldAlias", "fieldSort", "fieldOpts", map("permit", "1")));
        assertEquals("1", layout.setFieldItem().get("status"));
        assertEquals(PERMIT, field("fieldSort").get("fieldOpts"));
        // The change reaches the layout too: position 1, fieldSort, goes from HIDDEN to PERMIT.
        assertEquals("[" + PERMIT + "," + PERMIT + "," + DENIED + "]", layout("").get("layoutOpts"));
    }

    @Test
    void setFieldItems() {
        List<Object> items = List.of(map("fieldAlias", "type", "fieldOpts", map("permit", "1")), map("fieldAlias", "fieldAlias", "fieldOpts", PERMIT),
                map("fieldAlias", "fieldSort", "fieldOpts", HIDDEN));
        as(map("fieldUri", URI, "items", items));
        assertEquals("1", layout.setFieldItems().get("status"));
        // The item order sets fieldSort, so type, listed first, now has 0.
        assertEquals(map("fieldUri", URI, "fieldAlias", "type", "fieldOrigin", "GMETA", "fieldSort", "0", "fieldCustom", "0", "fieldOpts", PERMIT), field("type"));
        assertEquals("[\"type\",\"fieldAlias\",\"fieldSort\"]", layout("").get("layoutHead"));
        as(map("fieldUri", URI));
        // fieldSort is HIDDEN again, so only two aliases show.
        assertEquals(List.of("type", "fieldAlias"), aliases());
        // refused: another count, an alias that the URI doesn't have
        as(map("fieldUri", URI, "items", items.subList(1, 3)));
        assertEquals("2", layout.setFieldItems().get("status"));
        as(map("fieldUri", URI, "items", List.of(map("fieldAlias", "fieldSort"), map("fieldAlias", "alias"), map("fieldAlias", "type"))));
        assertEquals("2", layout.setFieldItems().get("status"));
        // Neither refused call wrote anything, so fieldSort keeps its sort of 2.
        assertEquals("2", field("fieldSort").get("fieldSort"));
    }

    @Test
    void setLayoutItem() {
        prop("encOmit", "true");
        user("tsu1");
        Map<String, String> token = Map.of("userId", "tsu1", "certId", KEY);
        request("jsonstr", utils.obj2Str(map("layoutUri", URI, "layoutHead", List.of("fieldSort", "type", "fieldAlias"),
                "layoutOpts", List.of(map("permit", "0"), map("permit", "1"), map("permit", "1")))));
        third.authAccess(rsp, token);
        assertEquals("1", layout.setLayoutItem().get("status"));
        // The user's options are stored in the default head's order: fieldAlias 1, fieldSort 0,
        // type 1 give PERMIT, DENIED, PERMIT.
        assertEquals("[" + PERMIT + "," + DENIED + "," + PERMIT + "]", layout("tsu1").get("layoutOpts"));
        request("jsonstr", utils.obj2Str(map("fieldUri", URI)));
        third.authAccess(rsp, token);
        // The list follows the user's head order, with type left out.
        assertEquals(List.of("fieldSort", "fieldAlias"), aliases());
        aolai.delete("FIELD", map("fieldUri", URI, "fieldAlias", "fieldSort"));
        // Deleting the FIELD row drops fieldSort from the next listing.
        assertEquals(List.of("fieldAlias"), aliases());
        as(map("fieldUri", URI));
        assertEquals(List.of("fieldAlias"), aliases());
    }

    @Test
    void getFieldsBy() {
        as(map("fieldUri", URI));
        List<Map<String, String>> list = layout.getFieldsBy();
        // One row joins FIELD and GMETA columns and adds the layout's options for the field.
        assertEquals(Set.of("fieldUri", "fieldAlias", "fieldOrigin", "fieldSort", "fieldCustom", "fieldOpts", "table", "alias", "type", "layoutOpts"), list.get(0).keySet());
        assertEquals("varchar", list.get(0).get("type"));
        assertEquals(PERMIT, list.get(0).get("layoutOpts"));
        as(map("fieldUri", URI, "show", "1"));
        // show adds hidden fields; all also adds denied ones.
        assertEquals(List.of("fieldAlias", "fieldSort"), aliases());
        as(map("fieldUri", URI, "all", "1"));
        assertEquals(List.of("fieldAlias", "fieldSort", "type"), aliases());
        // each tenant has its own cache
        as(map("fieldUri", URI, "dbid", "7"));
        layout.getFieldsBy();
        // The tenant key 7 appears in the cache key as ".7.".
        assertTrue(ttl("p." + URI + ".7.null") > 0);
    }

    @Test
    void jointTables() {
        // The joint asks for type like "in" and fieldSort > 0.
        Map<String, Object> params = map("fieldUri", URI, "joint", map("type", map("key", "like", "val", "in"), "fieldSort", map("key", ">", "val", 0)));
        Map<String, Map<String, String>> tables = layout.jointTables(params);
        // A joint condition turns the GMETA join into an INNER JOIN.
        assertEquals("inner", tables.get("GMETA").get(null));
        // The condition is moved into params under the "{fieldSort} >" key that AolaiService.where
        // reads.
        assertEquals(0, params.get("{fieldSort} >"));
        List<Map<String, String>> list = aolai.findAll(tables, "", params, Map.of("fieldSort", ""));
        // Only fieldSort matches both: its type "int" contains "in", and its sort, 1, is above 0,
        // while fieldAlias has sort 0.
        assertEquals(List.of("fieldSort"), utils.getArr(list, "fieldAlias"));
    }
}
