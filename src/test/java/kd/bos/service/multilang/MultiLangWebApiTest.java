/*
 * Runs the four language web APIs through doCustomService with plain parameter maps and checks the
 * meta database afterwards. Load answers with a localeData array of single-key objects, which map
 * an entry key to its texts per locale. Update stores a T_META_FORMDESIGN_L row for a unique and
 * language, and the next load merges that row in. The file service renders the stored row as a
 * deploy file. MultiLangMetadataUpdate applies form and entity translations to a designed form,
 * either writing only language rows or saving and rebuilding. The tests also cover the org author
 * filter property, gzip-encoded parameters and results, and failure messages.
 */
package kd.bos.service.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.host.HostTestCase;
import kd.bos.service.metadata.MultiLangMetadataUpdate;
import kd.bos.service.metadata.util.GzipUtils;

/** The language web APIs through doCustomService, as the host's webapi calls them. */
public class MultiLangWebApiTest extends HostTestCase {
    /**
     * Serves as the form id, the entity id and the FID of the language rows of the demo form.
     */
    private static final String FORM_ID = "1DEMOBILL001";

    /**
     * Function-type and filter caches are cleared so that texts loaded or stored by another test
     * cannot answer in place of this test's rows.
     */
    @Before
    public void clearCaches() {
        FunctionTypes.clearCache();
        FilterMetadata.cleareCache();
        System.clearProperty("openapi.org_author_filter");
    }

    /**
     * Runs the same reset afterwards, so that the filter property and cached entries do not carry
     * into later tests.
     */
    @After
    public void clearAfter() {
        clearCaches();
    }

    /**
     * Builds a map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static long count(String sql, Object... params) {
        // Returns the first column of the first row as a long, or -1 when there is no row, so that
        // a missing row differs from a count of 0.
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    private static String text(String sql, Object... params) {
        // Returns null when the query yields no row.
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The localeData entries of a load answer, by key. */
    private static Map<String, JSONObject> entries(ApiResult r) {
        // Fails with the API's own message when the call did not succeed. Otherwise it flattens
        // every single-key row into one map that keeps the order of the answer, with a repeated
        // key keeping its last value.
        assertTrue(r.getMessage(), r.getSuccess());
        Map<String, JSONObject> all = new LinkedHashMap<>();
        JSONArray list = JSON.parseObject((String) r.getData()).getJSONArray("localeData");
        for (int i = 0; i < list.size(); i++) {
            JSONObject row = list.getJSONObject(i);
            for (String key : row.keySet()) {
                all.put(key, row.getJSONObject(key));
            }
        }
        return all;
    }

    private static ApiResult load(String unique) {
        return new MultiLangDataLoad().doCustomService(map("unique", unique));
    }

    private static ApiResult update(String unique, String tlangs, String localeData) {
        // tlangs is passed as a plain string, while localeData is parsed into a JSONArray first.
        return new MultiLangDataUpdate().doCustomService(map("unique", unique, "tlangs", tlangs, "localeData", JSON.parseArray(localeData)));
    }

    private static void demoForm() {
        // Seeds enabled zh_CN and en_US and a disabled ja_JP. The form design has controls c1
        // textfield1 and c2 amount1, and the entity design has field c1 and operation save. An
        // existing en_US row translates c2 and also c9, which the form lacks.
        sql("INSERT INTO T_INTE_LANGUAGE (FNUMBER, FNAME, FSEQ, FENABLE) VALUES ('zh_CN', 'zh', 1, '1'), ('en_US', 'en', 2, '1'), ('ja_JP', 'ja', 3, '0')",
            "INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FMODELTYPE, FENTITYID, FBIZAPPID, FISV, FVERSION, FDATA) VALUES ('" + FORM_ID
                + "', 'demo_bill', 'BillFormModel', '" + FORM_ID + "', 'app1', 'isv1', 3, '<FormMetadata><Id>" + FORM_ID
                + "</Id><Key>demo_bill</Key><Name>演示单</Name><EntityId>" + FORM_ID + "</EntityId><Items>"
                + "<ControlAp><Id>c1</Id><Key>textfield1</Key><Name>名称</Name><Type>field</Type></ControlAp>"
                + "<ControlAp><Id>c2</Id><Key>amount1</Key><Name>金额</Name><Type>field</Type></ControlAp></Items></FormMetadata>')",
            "INSERT INTO T_META_ENTITYDESIGN (FID, FNUMBER, FMODELTYPE, FVERSION, FDATA) VALUES ('" + FORM_ID + "', 'demo_bill', 'BillFormModel', 3, "
                + "'<EntityMetadata><Id>" + FORM_ID + "</Id><Key>demo_bill</Key><Name>演示单</Name><Items><EntityItem><Id>c1</Id><Key>textfield1</Key>"
                + "<Name>名称</Name><Type>text</Type></EntityItem></Items><Operations><Operation><Id>o1</Id><Key>save</Key><Name>保存</Name></Operation>"
                + "</Operations></EntityMetadata>')",
            // an earlier translation of amount1, and one of a control the form no longer has
            "INSERT INTO T_META_FORMDESIGN_L (FPKID, FID, FLOCALEID, FDATA) VALUES ('L1', '" + FORM_ID + "', 'en_US', '<FormMetadata><Items>"
                + "<ControlAp action=\"edit\" oid=\"c2\"><Name>Amount</Name></ControlAp><ControlAp action=\"edit\" oid=\"c9\"><Name>Gone</Name>"
                + "</ControlAp></Items></FormMetadata>')");
    }

    /**
     * Form entries go under type form and operation entries under type entity. Each key is the
     * element key plus _name, so demo_bill_name names the form, textfield1_name a control and
     * save_name the operation.
     */
    private static final String FORM_TRANSLATIONS = "[{\"type\":\"form\",\"data\":{"
            + "\"demo_bill_name\":{\"key\":\"demo_bill_name\",\"locale\":\"en_US\",\"value\":\"Demo bill\"},"
            + "\"textfield1_name\":{\"key\":\"textfield1_name\",\"locale\":\"en_US\",\"value\":\"Title\"}}},"
            + "{\"type\":\"entity\",\"data\":{\"save_name\":{\"key\":\"save_name\",\"locale\":\"en_US\",\"value\":\"Save\"}}}]";

    private static ApiResult metadataUpdate(Object localeList, Object... more) {
        // Targets form number demo_bill in en_US. Pairs in more are added afterwards and can
        // replace these defaults.
        Map<String, Object> params = map("id", "demo_bill", "tlangs", JSON.parseArray("[\"en_US\"]"), "localeList", localeList);
        params.putAll(map(more));
        return new MultiLangMetadataUpdate().doCustomService(params);
    }

    private static String langRow(String table, String locale) {
        return text("select FDATA from " + table + " where FID = ? and FLOCALEID = ?", FORM_ID, locale);
    }

    @Test
    public void loadGivesFunctionGroupsAndTypes() {
        // The filename parameter is echoed back in the answer data next to localeData.
        ApiResult r = new MultiLangDataLoad().doCustomService(map("unique", "BOS_BillFunctionTypes", "filename", "f.json"));
        Map<String, JSONObject> e = entries(r);
        assertEquals("f.json", JSON.parseObject((String) r.getData()).getString("filename"));
        assertEquals("Logical", e.get("FunctionGroup_logic").getString("en_US"));
        assertEquals("IF(条件, 真值, 假值)", e.get("FunctionType_IF_desc").getString("zh_CN"));
        assertEquals("条件", e.get("FunctionType_IF").getString("zh_CN"));
    }

    @Test
    public void updateStoresLanguageRowThatLoadShows() {
        // Entry keys combine a category with an operator after a bar, as in CompareType_number|gt,
        // and the stored row goes under FID 269QKQ0Q4X58.
        ApiResult r = update("FilterMetadata", "ja_JP", "[{\"CompareType_number|gt\":{\"ja_JP\":\"より大きい\"}},{\"CompareCategory_date\":{\"ja_JP\":\"日付\"}}]");
        assertTrue(r.getMessage(), r.getSuccess());
        assertEquals(1, count("select count(*) from T_META_FORMDESIGN_L where FID = ? and FLOCALEID = ?", "269QKQ0Q4X58", "ja_JP"));
        Map<String, JSONObject> e = entries(load("FilterMetadata"));
        assertEquals("より大きい", e.get("CompareType_number|gt").getString("ja_JP"));
        // Load merges the stored ja_JP text with the zh_CN text it already serves for the same
        // entry.
        assertEquals("大于", e.get("CompareType_number|gt").getString("zh_CN"));
        assertEquals("日付", e.get("CompareCategory_date").getString("ja_JP"));
        // An entry that does not exist is absent from the answer, while an existing entry without
        // a stored translation has no ja_JP value.
        assertNull(e.get("CompareType_text|gt"));
        assertNull(e.get("CompareType_number|lt").getString("ja_JP"));
        // a second update of the language replaces its row, keeping the earlier translations
        assertTrue(update("FilterMetadata", "ja_JP", "[{\"CompareCategory_date\":{\"ja_JP\":\"日\"}}]").getSuccess());
        // There is still a single row for the language, and the gt text stored by the first update
        // survives.
        assertEquals(1, count("select count(*) from T_META_FORMDESIGN_L where FID = ? and FLOCALEID = ?", "269QKQ0Q4X58", "ja_JP"));
        e = entries(load("FilterMetadata"));
        assertEquals("日", e.get("CompareCategory_date").getString("ja_JP"));
        assertEquals("より大きい", e.get("CompareType_number|gt").getString("ja_JP"));
    }

    @Test
    public void fileServiceGivesLanguageRowAsDeployFile() {
        // Stores a ja_JP row for the function types, and the file service then renders it.
        assertTrue(update("BOS_BillFunctionTypes", "ja_JP", "[{\"FunctionGroup_logic\":{\"ja_JP\":\"論理関数\"}},{\"FunctionType_IF_desc\":{\"ja_JP\":\"IF(条件)\"}}]").getSuccess());
        ApiResult r = new MultiLangDataFileService().doCustomService(map("unique", "BOS_BillFunctionTypes", "tlangs", "ja_JP"));
        assertTrue(r.getMessage(), r.getSuccess());
        JSONObject d = JSON.parseObject((String) r.getData());
        // The file name is built as unique, then the language, then .dymx, and contents is keyed
        // by language.
        assertEquals("BOS_BillFunctionTypes.ja_JP.dymx", d.getString("filename"));
        String content = d.getJSONObject("contents").getString("ja_JP");
        assertTrue(content, content.contains("<DesignFormMetaL>") && content.contains("論理関数") && content.contains("IF(条件)"));
        // The file carries only the stored ja_JP texts and the locale id, not the zh_CN text of
        // the same entry.
        assertTrue(content, content.contains("<LocaleId>ja_JP</LocaleId>") && !content.contains("逻辑函数"));
        // no language row: no file
        r = new MultiLangDataFileService().doCustomService(map("unique", "BOS_BillFunctionTypes", "tlangs", "de_DE"));
        // A language without a row gives an empty JSON object, not a failure.
        assertEquals("{}", r.getData());
    }

    @Test
    public void metadataUpdateWritesLanguageRowsOnlyWithCancelRebuild() {
        demoForm();
        // Sets cancelRebuild to true and passes version 7 for the language rows.
        ApiResult r = metadataUpdate(JSON.parseArray(FORM_TRANSLATIONS), "cancelRebuild", true, "version", 7);
        assertTrue(r.getMessage(), r.getSuccess());
        String form = langRow("T_META_FORMDESIGN_L", "en_US");
        // The new translations are merged with the earlier Amount translation of c2, which the
        // form still has, while c9's translation is dropped.
        assertTrue(form, form.contains("<Name>Demo bill</Name>") && form.contains("<Name>Title</Name>") && form.contains("<Name>Amount</Name>"));
        assertFalse("a translation of a removed control is dropped", form.contains("Gone"));
        // The language row takes the passed version 7 instead of the design's 3, and its FNAME
        // holds the translated form name.
        assertEquals(7, count("select FVERSION from T_META_FORMDESIGN_L where FID = ? and FLOCALEID = 'en_US'", FORM_ID));
        assertEquals("Demo bill", text("select FNAME from T_META_FORMDESIGN_L where FID = ? and FLOCALEID = 'en_US'", FORM_ID));
        String entity = langRow("T_META_ENTITYDESIGN_L", "en_US");
        // The entity row receives only the entity-type entries, so the form's Title is absent.
        assertTrue(entity, entity.contains("<Name>Save</Name>") && !entity.contains("Title"));
        // only the target language; the design rows and the runtime stay as they were
        assertNull(langRow("T_META_FORMDESIGN_L", "zh_CN"));
        assertEquals(3, count("select FVERSION from T_META_FORMDESIGN where FID = ?", FORM_ID));
        assertEquals(0, count("select count(*) from T_META_FORM where FNUMBER = 'demo_bill'"));
    }

    @Test
    public void metadataUpdateWithoutCancelRebuildSavesAndRebuilds() {
        demoForm();
        // Without cancelRebuild the design is saved from version 3 to 4, its ISV is kept, and
        // runtime rows appear in T_META_FORM.
        ApiResult r = metadataUpdate(JSON.parseArray(FORM_TRANSLATIONS));
        assertTrue(r.getMessage(), r.getSuccess());
        assertEquals(4, count("select FVERSION from T_META_FORMDESIGN where FID = ?", FORM_ID));
        assertEquals("isv1", text("select FISV from T_META_FORMDESIGN where FID = ?", FORM_ID));
        assertTrue(count("select count(*) from T_META_FORM where FNUMBER = 'demo_bill'") > 0);
        // a row per enabled language
        assertEquals(2, count("select count(*) from T_META_FORMDESIGN_L where FID = ?", FORM_ID));
        assertEquals(2, count("select count(*) from T_META_ENTITYDESIGN_L where FID = ?", FORM_ID));
        assertTrue(langRow("T_META_FORMDESIGN_L", "en_US").contains("<Name>Title</Name>"));
        assertTrue(langRow("T_META_ENTITYDESIGN_L", "en_US").contains("<Name>Save</Name>"));
        // The zh_CN row receives no translated names, because every entry targets en_US.
        assertFalse(langRow("T_META_FORMDESIGN_L", "zh_CN").contains("<Name>"));
        // an unknown form fails
        r = new MultiLangMetadataUpdate().doCustomService(map("id", "no_form", "localeList", JSON.parseArray("[]")));
        assertFalse(r.getSuccess());
    }

    @Test
    public void orgAuthorFilterRefusesUserWithoutPermission() {
        // The value true turns the filter on for every API. The current user has no permission
        // row, so all three calls refuse with the same message and nothing is written.
        System.setProperty("openapi.org_author_filter", "true");
        Map<String, Object> fileParams = map("unique", "FilterMetadata", "tlangs", "en_US");
        assertEquals("未经授权的访问。", load("FilterMetadata").getMessage());
        assertEquals("未经授权的访问。", update("FilterMetadata", "en_US", "[]").getMessage());
        assertEquals("未经授权的访问。", new MultiLangDataFileService().doCustomService(fileParams).getMessage());
        assertEquals(0, count("select count(*) from T_META_FORMDESIGN_L"));
        // another permission item or another user does not help
        sql("INSERT INTO T_PERM_USERPERM (FUSERID, FORGID, FENTITYID, FPERMITEMID) VALUES (1001, 0, 'pc_devportal_main', 'other'),"
            + " (1002, 0, 'pc_devportal_main', '47150e89000000ac')");
        assertFalse(load("FilterMetadata").getSuccess());
        // Granting user 1001 the right item lets all three APIs pass, so the test runs as user
        // 1001.
        sql("INSERT INTO T_PERM_USERPERM (FUSERID, FORGID, FENTITYID, FPERMITEMID) VALUES (1001, 0, 'pc_devportal_main', '47150e89000000ac')");
        assertTrue(load("FilterMetadata").getSuccess());
        assertTrue(update("FilterMetadata", "en_US", "[]").getSuccess());
        assertTrue(new MultiLangDataFileService().doCustomService(fileParams).getSuccess());
        // the filter on for another API only
        System.setProperty("openapi.org_author_filter", "/app/mdl/MultiLangDataUpdate");
        sql("DELETE FROM T_PERM_USERPERM");
        // When the property names an API path, only that API is filtered, so load passes without
        // permissions while update is refused.
        assertTrue(load("FilterMetadata").getSuccess());
        assertFalse(update("FilterMetadata", "en_US", "[]").getSuccess());
    }

    @Test
    public void encryptedParametersAndResultsRoundTrip() throws Exception {
        // The plain call gives the result that the encrypted one must equal once uncompressed.
        ApiResult plain = new MultiLangDataLoad().doCustomService(map("unique", "FilterMetadata", "filename", "x.json"));
        // isEncrypt is accepted as the string "true" here and as Boolean true below. Parameter
        // values are sent gzip-compressed, and the result data comes back compressed as well.
        ApiResult enc = new MultiLangDataLoad().doCustomService(map("isEncrypt", "true",
                "unique", GzipUtils.compress("FilterMetadata", "utf-8"), "filename", GzipUtils.compress("x.json", "utf-8")));
        assertTrue(enc.getMessage(), enc.getSuccess());
        assertFalse(((String) enc.getData()).contains("FilterMetadata"));
        assertEquals(plain.getData(), GzipUtils.uncompress((String) enc.getData(), "utf-8"));

        ApiResult r = new MultiLangDataUpdate().doCustomService(map("isEncrypt", true, "tlangs", "en_US",
                "unique", GzipUtils.compress("FilterMetadata", "utf-8"),
                "localeData", GzipUtils.compress("[{\"CompareCategory_number\":{\"en_US\":\"Numeric\"}}]", "utf-8")));
        assertTrue(r.getMessage(), r.getSuccess());
        assertEquals("Numeric", entries(load("FilterMetadata")).get("CompareCategory_number").getString("en_US"));
        r = new MultiLangDataFileService().doCustomService(map("isEncrypt", true, "tlangs", "en_US", "unique", GzipUtils.compress("FilterMetadata", "utf-8")));
        String file = GzipUtils.uncompress((String) r.getData(), "utf-8");
        assertTrue(file, JSON.parseObject(file).getJSONObject("contents").getString("en_US").contains("Numeric"));

        demoForm();
        // For the metadata update, localeList itself is compressed text, which is decoded into the
        // translation list.
        r = metadataUpdate(GzipUtils.compress(FORM_TRANSLATIONS, "utf-8"), "isEncrypt", "true", "cancelRebuild", "true");
        assertTrue(r.getMessage(), r.getSuccess());
        assertTrue(langRow("T_META_FORMDESIGN_L", "en_US").contains("<Name>Demo bill</Name>"));
        // an encrypted list sent plain is not a list
        assertFalse(metadataUpdate(FORM_TRANSLATIONS, "isEncrypt", "true").getSuccess());
    }

    @Test
    public void unknownUniqueFails() {
        // Each API fails with its own message, and only update and the file service append the
        // text error unique.
        ApiResult r = load("BOS_Nope");
        assertFalse(r.getSuccess());
        assertEquals("获取多语言词条失败", r.getMessage());
        r = update("BOS_Nope", "en_US", "[{\"CompareCategory_date\":{\"en_US\":\"Day\"}}]");
        assertFalse(r.getSuccess());
        assertEquals("更新多语言词条失败error unique", r.getMessage());
        r = new MultiLangDataFileService().doCustomService(map("unique", "BOS_Nope", "tlangs", "en_US"));
        assertEquals("获取多语言文件失败: error unique", r.getMessage());
        // None of the failed calls wrote a language row.
        assertEquals(0, count("select count(*) from T_META_FORMDESIGN_L"));
        // missing tlangs and localeData
        assertFalse(new MultiLangDataUpdate().doCustomService(map("unique", "FilterMetadata")).getSuccess());
        assertFalse(new MultiLangDataUpdate().doCustomService(map("unique", "FilterMetadata", "tlangs", "en_US")).getSuccess());
    }

    @Test
    public void localeKeyWithoutUnderscoreIsSkipped() {
        // The key FunctionGroup has no underscore and is skipped, while the valid entry in the
        // same request is still stored and the call succeeds.
        ApiResult r = update("BOS_BillFunctionTypes", "en_US", "[{\"FunctionGroup\":{\"en_US\":\"?\"}},{\"FunctionGroup_math\":{\"en_US\":\"Maths\"}}]");
        assertTrue(r.getMessage(), r.getSuccess());
        assertEquals("Maths", entries(load("BOS_BillFunctionTypes")).get("FunctionGroup_math").getString("en_US"));
    }
}
