/*
 * Exercises the dynamic plug-in service through call, passing the service name, the method name
 * and the arguments. Before each test the property isv.id is set to isv_a and four design rows go
 * into T_META_FORMDESIGN: bill FP, bill FC whose inherit path names FP, FS with FP as parent id,
 * and report FR. Tests save plug-in definitions first, then use the returned ids to save binds to
 * forms or operations. They then read back the form and operation listings, the runtime rows, the
 * distributed cache region meta and the clear-cache infos. The helpers turn each service result
 * into a string, list or sorted set, so every assertion compares one plain value.
 */
package kd.bos.service.dynplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostTestCase;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.datamanager.DataEntityCacheManager;

/**
 * Dynamic plug-ins through DispatchServiceImpl: forms FP (bill), FC inheriting FP, FS a
 * sub-page of FP, FR a report form.
 */
public class DynamicPluginServiceTest extends HostTestCase {
	/**
	 * Service name passed to every call in this class; the method name and its arguments follow
	 * it.
	 */
	private static final String S = "DynamicPluginService";

	/**
	 * The ISV id set here is the one the saved records carry, and the validator test switches it
	 * to isv_b to act as another developer.
	 */
	@Before
	public void forms() {
		System.setProperty("isv.id", "isv_a");
		// Cached entries of the form-design and plug-in entities are removed, so each test reads
		// the rows it inserted itself.
		for (String entity : Arrays.asList("bos_formmeta", "bos_dynplugin", "bos_dynpluginbind")) {
			DataEntityCacheManager.removeEntity(entity);
		}
		// FP and FR stand alone, FC names FP in its inherit path, and FS takes FP as parent id
		// with type 2 where the others have 1.
		form("FP", "demo_parent", "BillFormModel", "", "", "1", "1");
		form("FC", "demo_child", "BillFormModel", "FP", "", "1", "1");
		form("FS", "demo_sub", "DynamicFormModel", "", "FP", "2", "1");
		form("FR", "demo_report", "ReportFormModel", "", "", "1", "1");
	}

	/**
	 * Cleared after each test so no later test starts with the ISV id of this one.
	 */
	@After
	public void noIsv() {
		System.clearProperty("isv.id");
	}

	/**
	 * Every value is written quoted, so an empty inheritPath or parentId is stored as an empty
	 * string, not NULL.
	 */
	private static void form(String id, String number, String modelType, String inheritPath, String parentId,
			String type, String enabled) {
		sql(String.format("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FMODELTYPE, FINHERITPATH, FPARENTID, FTYPE, FENABLED)"
				+ " VALUES ('%s', '%s', '%s', '%s', '%s', '%s', '%s')", id, number, modelType, inheritPath, parentId, type, enabled));
	}

	/**
	 * Code type is always 0; a null interface type, event or client leaves that field unset, which
	 * the update and lookup calls use as a partial bean or query template.
	 */
	private static DynPlugin plugin(String className, String interfacetype, String eventmethod, String client) {
		DynPlugin p = new DynPlugin();
		p.setClassName(className);
		p.setInterfacetype(interfacetype);
		p.setEventmethod(eventmethod);
		p.setClient(client);
		p.setCodeType("0");
		return p;
	}

	/**
	 * A null form or operation key leaves the field unset, so bind(p, null, null) serves as a
	 * template that selects binds by plug-in id alone.
	 */
	private static DynPluginBind bind(long pluginId, String form, String operationKey) {
		DynPluginBind b = new DynPluginBind();
		b.setDynpluginId(pluginId);
		b.setObjecttype(form);
		b.setOperationkey(operationKey);
		return b;
	}

	/**
	 * The save method follows the bean's class, and a false status fails the test with the
	 * service's own message; on success the data is the stored id, which later asserts compare to
	 * tell an update from an insert.
	 */
	private static long save(Object bean) {
		ApiResult r = (ApiResult) call(S, bean instanceof DynPlugin ? "saveDynPlugin" : "saveDynPluginBind", bean);
		assertTrue(r.getMessage(), r.isStatus());
		return (Long) r.getData();
	}

	/**
	 * Each plug-in becomes its class name plus " if " and its run condition when one is set, so
	 * one string checks the plug-in, the condition from its bind and the order.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> forForm(String form, String interfacetype, String event, String client) {
		List<String> names = new ArrayList<>();
		for (DynPlugin p : (List<DynPlugin>) call(S, "getDynamicPluginsForForm", form, interfacetype, event, client)) {
			names.add(p.getClassName() + (p.getRuncondition() == null ? "" : " if " + p.getRuncondition()));
		}
		return names;
	}

	/**
	 * Keeps only class names, in the order the service returns them.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> forOp(String form, String event, String op) {
		List<String> names = new ArrayList<>();
		for (DynPlugin p : (List<DynPlugin>) call(S, "getDynamicPluginsForOp", form, event, op)) {
			names.add(p.getClassName());
		}
		return names;
	}

	/**
	 * Each info map becomes form/interfacetype/operationkey, where a missing value prints as null
	 * through concatenation; the TreeSet sorts and drops duplicates, so the service's order does
	 * not matter.
	 */
	@SuppressWarnings("unchecked")
	private static Set<String> formsOf(String method, Object... ids) {
		Set<String> forms = new TreeSet<>();
		for (Map<String, String> info : (List<Map<String, String>>) call(S, method, Arrays.asList(ids))) {
			forms.add(info.get("formNumber") + "/" + info.get("interfacetype") + "/" + info.get("operationkey"));
		}
		return forms;
	}

	/**
	 * Returns the FTYPE 19 rows ordered by number and key, each as number|key|id|data, with a NULL
	 * column printed as null.
	 */
	private static String runtimeRows(String table) {
		return DB.query(DBRoute.meta, "SELECT FNUMBER, FKEY, FID, FDATA FROM " + table + " WHERE FTYPE = 19 ORDER BY FNUMBER, FKEY", rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
			}
			return rows.toString();
		});
	}

	@Test
	public void savedBindListsThePluginForItsForm() {
		long p = save(plugin("kd.demo.BillPlugin", "2", "afterBindData", "pc"));
		DynPluginBind b = bind(p, "FP", null);
		// The run condition is set on the bind, yet the listing shows it next to the plug-in's
		// class name.
		b.setRuncondition("{\"expr\":\"1=1\"}");
		save(b);

		assertEquals(Collections.singletonList("kd.demo.BillPlugin if {\"expr\":\"1=1\"}"), forForm("demo_parent", "2", "afterBindData", "pc"));
		// The event filter is exact: a plug-in registered for afterBindData is not listed for
		// beforeBindData.
		assertEquals(Collections.emptyList(), forForm("demo_parent", "2", "beforeBindData", "pc"));
	}

	@Test
	public void runtimeMetaKeepsOneRowPerKeyAndClearDropsRowAndCache() {
		// an empty key addresses every row of the form
		assertTrue((Boolean) call(S, "writeFormRuntimeMeta", "demo_child", "op", "{\"v\":0}"));
		// The op row written just before is absent from the rows asserted below, so a write under
		// the empty key replaces the form's rows and is stored with a NULL key.
		assertTrue((Boolean) call(S, "writeFormRuntimeMeta", "demo_child", "", "{\"all\":1}"));
		assertTrue((Boolean) call(S, "writeFormRuntimeMeta", "demo_child", "2_pc", "{\"v\":1}"));
		// A second write under 2_pc replaces the first; one row remains, holding v:2.
		assertTrue((Boolean) call(S, "writeFormRuntimeMeta", "demo_child", "2_pc", "{\"v\":2}"));
		assertTrue((Boolean) call(S, "writeEntityRuntimeMeta", "demo_parent", "save", "{\"op\":1}"));
		// An unknown form number yields false.
		assertFalse((Boolean) call(S, "writeFormRuntimeMeta", "no_such_form", "k", "{}"));
		// FID holds the design-row id of the form, FC for demo_child, beside its number.
		assertEquals("[demo_child|null|FC|{\"all\":1}, demo_child|2_pc|FC|{\"v\":2}]", runtimeRows("T_META_FORM"));
		assertEquals("[demo_parent|save|FP|{\"op\":1}]", runtimeRows("T_META_ENTITY"));

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("meta");
		// The field 19_2_pc pairs the FTYPE of the runtime rows with the key 2_pc; 1_demo_child is
		// seeded to show that clearing one key leaves other fields of the region alone.
		cache.put("acct1_meta_demo_child", "19_2_pc", "{\"v\":2}");
		cache.put("acct1_meta_demo_child", "1_demo_child", "form");
		assertTrue((Boolean) call(S, "clearFormRuntimeMetaCache", "demo_child", "2_pc"));
		assertNull(cache.get("acct1_meta_demo_child", "19_2_pc"));
		assertEquals("form", cache.get("acct1_meta_demo_child", "1_demo_child"));
		// Clearing also deletes the 2_pc row from the table; the row under the empty key stays.
		assertEquals("[demo_child|null|FC|{\"all\":1}]", runtimeRows("T_META_FORM"));
		assertTrue((Boolean) call(S, "clearEntityRuntimeMetaCache", "demo_parent", "save"));
		assertEquals("[]", runtimeRows("T_META_ENTITY"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void crudOfPluginAndBind() {
		long p = save(plugin("kd.demo.BillPlugin", "2", "afterBindData", "pc"));
		long b = save(bind(p, "FP", null));
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("meta");

		// saving an existing plug-in or bind again updates it
		DynPlugin again = plugin("kd.demo.BillPlugin", "2", "afterBindData", "pc");
		// Class name, interface type, event and client equal the first save, and the save returns
		// p, so the description is updated on that record.
		again.setPlugindesc("second");
		assertEquals(p, save(again));
		DynamicObject stored = ((List<DynamicObject>) call(S, "loadDynPlugin", again)).get(0);
		// The description is stored as a JSON object with a text member.
		assertEquals("{\"text\":\"second\"}", stored.getString("plugindesc_tag"));
		// The number joins the simple class name, the event and the id with underscores.
		assertEquals("BillPlugin_afterBindData_" + p, stored.getString("number_pk"));
		DynPluginBind bindAgain = bind(p, "FP", null);
		bindAgain.setRuncondition("{\"expr\":\"2>1\"}");
		assertEquals(b, save(bindAgain));
		// Only bind b exists for the plug-in, so the second save with a new run condition updated
		// it.
		assertEquals(Collections.singletonList(b), call(S, "loadDynPluginBindID", bind(p, null, null)));

		// moving the bind to the child form clears both forms' runtime entries
		cache.put("acct1_meta_demo_parent", "19_2_pc", "x");
		cache.put("acct1_meta_demo_child", "19_2_pc", "x");
		// With the id set, the update moves bind b to FC; the run condition saved earlier stays,
		// as the listing below shows.
		DynPluginBind move = bind(p, "FC", null);
		move.setFid(b);
		assertTrue(((ApiResult) call(S, "updateDynPluginBind", move)).isStatus());
		assertNull(cache.get("acct1_meta_demo_parent", "19_2_pc"));
		assertNull(cache.get("acct1_meta_demo_child", "19_2_pc"));
		// An empty event does not filter, so the afterBindData plug-in is listed.
		assertEquals(Collections.emptyList(), forForm("demo_parent", "2", "", "pc"));
		assertEquals(Collections.singletonList("kd.demo.BillPlugin if {\"expr\":\"2>1\"}"), forForm("demo_child", "2", "", "pc"));

		// Disabling takes the bind out of the listing and enabling brings it back.
		assertTrue(((ApiResult) call(S, "enableDynPluginBind", b, false)).isStatus());
		assertEquals(Collections.emptyList(), forForm("demo_child", "2", "", "pc"));
		assertTrue(((ApiResult) call(S, "enableDynPluginBind", b, true)).isStatus());
		assertEquals(1, forForm("demo_child", "2", "", "pc").size());

		// a changed class name is listed at once
		DynPlugin rename = plugin("kd.demo.BillPlugin2", null, null, null);
		rename.setFid(p);
		// Only the class name is set on the partial bean, and the listing right after already
		// shows the new name.
		assertTrue(((ApiResult) call(S, "updateDynPlugin", rename)).isStatus());
		assertEquals(Collections.singletonList("kd.demo.BillPlugin2 if {\"expr\":\"2>1\"}"), forForm("demo_child", "2", "", "pc"));

		assertTrue(((ApiResult) call(S, "deleteDynPluginBind", b)).isStatus());
		// The bind goes first, since a plug-in with binds cannot be deleted.
		assertTrue(((ApiResult) call(S, "deleteDynPlugin", p)).isStatus());
		assertEquals(Collections.emptyList(), call(S, "loadDynPluginID", rename));
		// Deleting an id that no longer exists reports failure.
		assertFalse(((ApiResult) call(S, "deleteDynPluginBind", b)).isStatus());
	}

	@Test
	public void clearCacheInfosNameTheBoundFormsAndTheFormsInheritingThem() {
		// FE is a form row whose FMASTERID points to FC, created before the op plug-in is bound to
		// it.
		form("FE", "demo_parent_entity", "BillFormModel", "", "", "2", "1");
		sql("UPDATE T_META_FORMDESIGN SET FMASTERID = 'FC' WHERE FID = 'FE'");
		long formPlugin = save(plugin("kd.demo.BillPlugin", "2", "afterBindData", "pc"));
		long opPlugin = save(plugin("kd.demo.OpPlugin", "4", "beforeExecuteOperationTransaction", ""));
		long b1 = save(bind(formPlugin, "FP", null));
		long b2 = save(bind(opPlugin, "FE", "save"));

		// A bind on FP names FP and FC, which inherits from FP; the missing operation key prints
		// as null.
		assertEquals(new TreeSet<>(Arrays.asList("demo_child/2/null", "demo_parent/2/null")),
				formsOf("getClearCacheInfosByDynPluginBindIds", b1));
		// an entity-role row stands for its master form
		assertEquals(new TreeSet<>(Collections.singletonList("demo_child/4/save")), formsOf("getClearCacheInfosByDynPluginIds", opPlugin));
		// Three entries: the two from the form plug-in and demo_child/4/save from the op plug-in.
		assertEquals(3, formsOf("getClearCacheInfosByDynPluginIds", formPlugin, opPlugin).size());
		// No ids give an empty set, not an error.
		assertEquals(Collections.emptySet(), formsOf("getClearCacheInfosByDynPluginBindIds"));
	}

	@Test
	public void validatorAndEventRefusals() {
		// A class name of a single space counts as empty.
		ApiResult noClass = (ApiResult) call(S, "saveDynPlugin", plugin(" ", "1", "click", "pc"));
		assertFalse(noClass.isStatus());
		assertEquals("插件类名不能为空。", noClass.getMessage());
		// a mobile list offers no "beforeCreateListColumns"; the pc list does, and "ALL" needs no event
		ApiResult mobile = (ApiResult) call(S, "saveDynPlugin", plugin("kd.demo.ListPlugin", "3", "beforeCreateListColumns", "mobile"));
		assertEquals("事件不在可选范围内。", mobile.getMessage());
		save(plugin("kd.demo.ListPlugin", "3", "beforeCreateListColumns", "pc"));
		save(plugin("kd.demo.AllPlugin", "1", "ALL", "mobile"));
		// An operation plug-in, interface type 4, cannot take the form event click.
		assertEquals("事件不在可选范围内。", ((ApiResult) call(S, "saveDynPlugin", plugin("kd.demo.Op", "4", "click", ""))).getMessage());

		long p = save(plugin("kd.demo.BillPlugin", "2", "afterBindData", "pc"));
		assertEquals("注册的表单不能为空。", ((ApiResult) call(S, "saveDynPluginBind", bind(p, "", null))).getMessage());
		DynPluginBind badEnable = bind(p, "FP", null);
		badEnable.setEnable("0");
		// A bind with enable set to 0 is refused.
		assertFalse(((ApiResult) call(S, "saveDynPluginBind", badEnable)).isStatus());
		// A plug-in id with no stored plug-in cannot be bound.
		assertFalse(((ApiResult) call(S, "saveDynPluginBind", bind(p + 1000, "FP", null))).isStatus());
		DynPlugin noId = plugin("kd.demo.BillPlugin", null, null, null);
		// An update without the plug-in id is refused.
		assertFalse(((ApiResult) call(S, "updateDynPlugin", noId)).isStatus());

		// another developer's plug-in is neither found nor changed
		long b = save(bind(p, "FP", null));
		System.setProperty("isv.id", "isv_b");
		noId.setFid(p);
		assertEquals("请勿操作非本开发商的动态插件定义数据。", ((ApiResult) call(S, "updateDynPlugin", noId)).getMessage());
		assertFalse(((ApiResult) call(S, "enableDynPluginBind", b, false)).isStatus());
		assertFalse(((ApiResult) call(S, "deleteDynPlugin", p)).isStatus());
		// Binds of another developer's plug-in are not returned, though the form listing below
		// still shows the plug-in.
		assertEquals(Collections.emptyList(), call(S, "loadDynPluginBindID", bind(p, null, null)));
		assertEquals(1, forForm("demo_parent", "2", "", "pc").size());
		// nor bound by an update of one's own bind
		DynPluginBind own = bind(save(plugin("kd.demo.OwnPlugin", "2", "afterBindData", "pc")), "FC", null);
		// The returned id is put back on the bean so the next call updates isv_b's own bind.
		own.setFid(save(own));
		own.setDynpluginId(p);
		assertEquals("请勿操作非本开发商的动态插件定义数据。", ((ApiResult) call(S, "updateDynPluginBind", own)).getMessage());
	}

	@Test
	public void deleteWhileBoundIsRefused() {
		long p = save(plugin("kd.demo.BillPlugin", "2", "afterBindData", "pc"));
		long b1 = save(bind(p, "FP", null));
		save(bind(p, "FC", null));

		ApiResult refused = (ApiResult) call(S, "deleteDynPlugin", p);
		// The refusal counts the binds still attached: two at first, one after b1 is deleted.
		assertEquals("已关联2条动态插件注册数据，请先删除动态插件注册数据。", refused.getMessage());
		assertTrue(((ApiResult) call(S, "deleteDynPluginBind", b1)).isStatus());
		assertEquals("已关联1条动态插件注册数据，请先删除动态插件注册数据。", ((ApiResult) call(S, "deleteDynPlugin", p)).getMessage());
		assertEquals(1, ((List<?>) call(S, "loadDynPluginBind", bind(p, null, null))).size());
		// An id of 0 is refused.
		assertFalse(((ApiResult) call(S, "deleteDynPlugin", 0L)).isStatus());
	}

	@Test
	public void subPagesAndInheritedForms() {
		// FS2 is a mobile sub-page of FS, two levels below FP; FS3 is a sub-page of FP with
		// enabled set to 0.
		form("FS2", "demo_sub_sub", "MobileFormModel", "", "FS", "2", "1");
		form("FS3", "demo_sub_off", "DynamicFormModel", "", "FP", "2", "0");
		// Extra commas and empty segments in the inherit path still let FC resolve FP.
		sql("UPDATE T_META_FORMDESIGN SET FINHERITPATH = ',FP,,' WHERE FID = 'FC'");
		save(bind(save(plugin("kd.demo.ParentPlugin", "1", "click", "pc")), "FP", null));
		save(bind(save(plugin("kd.demo.SubPlugin", "1", "click", "pc")), "FS", null));
		save(bind(save(plugin("kd.demo.SubSubPlugin", "1", "click", "pc")), "FS2", null));
		save(bind(save(plugin("kd.demo.OffPlugin", "1", "click", "pc")), "FS3", null));
		save(bind(save(plugin("kd.demo.ChildPlugin", "1", "click", "pc")), "FC", null));
		long op = save(plugin("kd.demo.SaveOp", "4", "beforeExecuteOperationTransaction", ""));
		save(bind(op, "FP", "save"));
		save(bind(op, "FC", "audit"));
		// a bind not applying to sub-pages is never listed
		sql("INSERT INTO T_META_DYNPLUGINBIND (FID, FDYNPLUGINID, FOBJECTTYPE, FOPERATIONKEY, FAPPLYSUBPAGE, FISV, FENABLE) VALUES (77, "
				+ op + ", 'FP', 'save', '0', 'isv_a', '1')");

		// parent first, then the sub-pages depth-first; a disabled sub-page is left out
		assertEquals(Arrays.asList("kd.demo.ParentPlugin", "kd.demo.SubPlugin", "kd.demo.SubSubPlugin"), forForm("demo_parent", "1", "click", "pc"));
		// the child inherits the parent's plug-ins and sub-pages; the parent does not get the child's
		assertEquals(Arrays.asList("kd.demo.ChildPlugin", "kd.demo.ParentPlugin", "kd.demo.SubPlugin", "kd.demo.SubSubPlugin"),
				forForm("demo_child", "1", "click", "pc"));
		// Empty filters match any interface type, event and client, and a sub-page lists its own
		// binds but not those of FS or FP.
		assertEquals(Collections.singletonList("kd.demo.SubSubPlugin"), forForm("demo_sub_sub", "", "", ""));
		// The child gets the op plug-in through FP's save bind; its own audit bind does not match
		// save.
		assertEquals(Arrays.asList("kd.demo.SaveOp"), forOp("demo_child", "beforeExecuteOperationTransaction", "save"));
		// A parent does not receive an operation bound only on its child.
		assertEquals(Collections.emptyList(), forOp("demo_parent", "", "audit"));
		// A form without binds, a number outside the demo forms and an unknown number each give an
		// empty list, not an error.
		assertEquals(Collections.emptyList(), forForm("demo_report", "", "", ""));
		assertEquals(Collections.emptyList(), forForm("bos_dynplugin", "", "", ""));
		assertEquals(Collections.emptyList(), forForm("no_such_form", "", "", ""));
	}
}
