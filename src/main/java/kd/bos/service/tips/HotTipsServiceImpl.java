/*
 * Fetches online tips from a remote operation platform, stores them in the bos_hottips entity and
 * serves them per page through a cache. A sync starts at syncTips: getTipsData builds a request
 * from version, product and last-sync values. It obtains third-party app details through
 * getThirdApp, which retries, and returns the response data. Each tip becomes a DynamicObject. In
 * one new transaction the rows with the same form, control and form type are deleted, the new rows
 * saved and the sync time stamped, and then the affected cache keys are cleared. getHotTips
 * resolves the session view to a form id and page type, tries HotTipsCacheManager, and otherwise
 * queries non-deleted rows, builds them with a page-specific builder and caches the result, empty
 * lists included.
 */
package kd.bos.service.tips;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.model.ThirdAppApplyInfoDto;
import kd.bos.open.res.service.ThirdAppApplyClientService;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.tips.builder.FormBuilder;
import kd.bos.service.tips.builder.IHottipsBuilder;
import kd.bos.service.tips.builder.ListBuilder;
import kd.bos.service.tips.builder.MobileFormBuild;
import kd.bos.service.tips.builder.MobileListBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class HotTipsServiceImpl implements IHotTipsService {

	private static Log log = LogFactory.getLog(HotTipsServiceImpl.class);
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	private static final String KEY_ID = "id";
	private static final String KEY_FORMID = "formid";
	private static final String KEY_FORM_ID = "formId";
	private static final String KEY_TIPSDATA = "tipsdata";
	private static final String KEY_CONTROLKEY = "controlkey";
	private static final String KEY_FORM_TYPE = "formType";
	private static final String KEY_FORMTYPE = "formtype";
	private static final String KEY_PRODUCT = "product";
	private static final String KEY_PRODUCT_ID = "productId";
	private static final String KEY_CONTROL_ID = "controlId";
	private static final String KEY_IS_DELETE = "isDeleted";
	private static final String KEY_IS_DELETE_LOW = "isdelete";
	/**
	 * The isdelete column stores "1" or "0"; getHotTips filters out rows holding the "1" value.
	 */
	private static final String IS_DELETE_TRUE = "1";
	private static final String IS_DELETE_FALSE = "0";
	private static final String KEY_AUDITTIME = "audittime";
	private static final String KEY_SYNCTIME = "synctime";
	private static final String KEY_VERSION = "version";
	private static final String KEY_BIZAPP = "bizapp";
	private static final String KEY_BIZCLOUD = "bizcloud";
	private static final String KEY_APPID = "appId";
	private static final String KEY_BIZCLOUD_ID = "bizCloudId";

	private static final String TIPS_SYNC_API = "/kapi/v2/poa/SyncTips";
	private static final String TIPS_SYNC_RES_API = "https://resource.example/kapi/v2/kdec/kdec_poa/tips/syncTips";
	/**
	 * getTipsSyncResApi appends this path to the app's target URL with no separator, so that URL
	 * must already end with a slash.
	 */
	private static final String TIPS_SYNC_RES_API_POSTFIX = "kapi/v2/kdec/kdec_poa/tips/syncTips";
	private static final String TIPS_TABLE = "t_bas_hottips";
	private static final String TIPS_ENTITY_ID = "bos_hottips";
	/**
	 * Per-tenant property read by enableHotTips.
	 */
	private static final String BOS_HOTTIPS_ON = "bos.hottips.on";
	private static final String BOS_HOTTIPS_SYNC_URL = "bos.hottips.sync.url";
	/**
	 * Codes returned by findThirdAppApplyInfo: "0" ends getThirdApp with success, and the two
	 * APPLY codes mean the application is still pending and trigger a wait and retry.
	 */
	private static final String ERROR_CODE_SUCCESS = "0";
	private static final String ERROR_CODE_APPLY_SUBMIT = "APPLY01";
	private static final String ERROR_CODE_APPLYING = "APPLY02";

	/**
	 * A blank or unset property means enabled; any other value is parsed by Boolean.parseBoolean,
	 * so only a case-insensitive "true" keeps it on, and "yes" turns it off.
	 */
	public boolean enableHotTips() {
		String tenantId = RequestContext.get().getTenantId();
		String value = SystemPropertyUtils.getProptyByTenant(BOS_HOTTIPS_ON, tenantId);
		if (StringUtils.isNotBlank(value)) {
			return Boolean.parseBoolean(value);
		}
		return Boolean.TRUE;
	}

	private String getTipsSyncResApi(ThirdAppApplyDto dto) {
		String url = dto.getTargeturl();
		return url + TIPS_SYNC_RES_API_POSTFIX;
	}

	/**
	 * Drops every cached entry, unlike syncTips, which clears only the form and type pairs it
	 * touched.
	 */
	public void clearHotTipsCache() {
		HotTipsCacheManager.clearCache();
	}

	/**
	 * param may be null, as from the scheduled task; when given, its "dateTime" and "lastSyncTime"
	 * Date values override the request defaults in getTipsData. Fetch failures surface as
	 * RuntimeException before any database change.
	 */
	@Override
	public void syncTips(Map<String, Object> param) {

		log.info("HotTipsServiceImpl starts to synchronize tips from the operating platform");

		if (!enableHotTips()) {
			log.info("The online tips function is not enabled, and the synchronization exits");
			return;
		}

		// getTipsData throws on a failed call, so null here only means a successful response
		// without a data map.
		Map<String, Object> data = getTipsData(param);
		if (data == null) {
			log.info(
					"The online tips interface responded successfully, but the data did not contain data. Therefore, the synchronization exited");
			return;
		}

		List<Object> tipsDataList = (List<Object>) data.get("data");
		String syncTimeStr = (String) data.get("syncTime");
		String auditTimeStr = (String) data.get("auditTime");
		// tipsCount is only logged and must arrive as an Integer.
		int tipsCount = (data.get("tipsCount") == null) ? 0 : (Integer) data.get("tipsCount");
		if (tipsDataList == null || tipsDataList.isEmpty()) {
			// The sync time is still stamped so the next request's lastSyncTime moves forward.
			saveSyncInfo();
			log.info("No tips data， the synchronization ends");
			return;
		}

		log.info(String.format("A total of %s tips were obtained from the operation platform and synchronization began...",
				tipsCount));

		// Without a server syncTime the local time is used; a missing auditTime stays null and
		// convertToDynamicObject then leaves the audittime field unset.
		Date syncTime = new Date();
		Date auditTime = null;
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			if (StringUtils.isNotBlank(syncTimeStr)) {
				syncTime = datetimeFormat.parse(syncTimeStr);
			}

			if (StringUtils.isNotBlank(auditTimeStr)) {
				auditTime = datetimeFormat.parse(auditTimeStr);
			}
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		// Three parallel lists, one entry per incoming tip in order: delete keys, cache-clear keys
		// and the new rows.
		List<DynamicObject> tipsList = new ArrayList<>(10);
		List<ThreeTuple> paramList = new ArrayList<>(10);
		List<Tuple<String, Integer>> clearList = new ArrayList<>(10);
		for (Object obj : tipsDataList) {
			Map<String, Object> tipsData = (Map<String, Object>) obj;
			String formId = (String) tipsData.get(KEY_FORM_ID);
			String controlId = (String) tipsData.get(KEY_CONTROL_ID);
			// A missing formType defaults to 1, both as the delete key and in the saved row.
			Integer formType = StringUtils.isBlank(tipsData.get(KEY_FORM_TYPE)) ? 1 : Integer.parseInt((String) tipsData.get(KEY_FORM_TYPE));
			// The delete key means an incoming tip replaces any stored row for the same form,
			// control and form type; tips the platform flags as deleted are saved again with
			// isdelete "1" rather than removed.
			paramList.add(new ThreeTuple(formId, controlId, String.valueOf(formType)));
			clearList.add(new Tuple(formId, formType));
			tipsList.add(convertToDynamicObject(tipsData, syncTime, auditTime));
		}

		if (!tipsList.isEmpty()) {
			// Delete, save and sync stamp share this new transaction, so a failure in any of them
			// leaves the previous tips in place.
			try (TXHandle txHandle = TX.requiresNew("HotTips.Save")) {
				try {
					delTipsData(paramList);
					SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(TIPS_ENTITY_ID),
							tipsList.toArray());
					saveSyncInfo();
				} catch (Exception saveError) {
					String msg = String.format("HotTips save failed，err:%s", saveError.getMessage());
					// Marking rollback undoes the delete as well; the error is logged and rethrown
					// with the SQL error code, so the cache is not cleared.
					txHandle.markRollback();
					log.warn(msg, saveError);
					throw new KDException(saveError, BosErrorCode.sQL, saveError.getMessage());
				}
			}
			// Runs only after the transaction block exits normally, and only the form id and type
			// pairs from this batch are evicted; for example, tips for forms A and B clear the
			// keys for A and B and leave C cached.
			HotTipsCacheManager.clearCache(clearList);
			log.info("Cache clearing complete.");
		} else {
			saveSyncInfo();
		}
	}

	/**
	 * Never returns null: a blank pageId, a missing view or any failure yields an empty list.
	 */
	public List<Object> getHotTips(String pageId) {
		List<Object> tipsList = new ArrayList<>(10);
		if (StringUtils.isBlank(pageId)) {
			log.info(String.format("The pageId: %s passed in when getting tips is empty", pageId));
			return tipsList;
		}
		String formId = "";
		PageType pageType = PageType.Form;
		try {
			IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
			if (formView == null) {
				log.info(String.format("The formView view for pageId: %s is empty", pageId));
				return tipsList;
			}

			formId = getFormId(formView);
			pageType = getPageType(formView);

			// Keeps the id as shown, with any _mob suffix, for MobileFormBuild, while formId may
			// be shortened below.
			String mobileFormId = formId;

			String id = "";
			// For mobile pages without their own form metadata, the suffix is stripped so the
			// desktop form's tips are used; "demo_mob" with no metadata becomes "demo".
			if (PageType.MobileForm == pageType || PageType.MobileList == pageType) {
				id = MetadataDao.getIdByNumber(mobileFormId, MetaCategory.Form);
				if (StringUtils.isBlank(id) && formId.endsWith("_mob")) {
					formId = formId.substring(0, formId.lastIndexOf("_mob"));
				}
			}

			// A null result is a cache miss; an empty list is a cached answer of no tips.
			tipsList = HotTipsCacheManager.getFromCache(formId, pageType.getValue());
			if (tipsList != null)
				return tipsList;

			QFilter formIdFilter = new QFilter(KEY_FORMID, "=", formId);
			QFilter formTypeFilter = new QFilter(KEY_FORMTYPE, "=", String.valueOf(pageType.getValue()));
			QFilter isDeleteFilter = new QFilter(KEY_IS_DELETE_LOW, "!=", IS_DELETE_TRUE);
			QFilter[] qFilters = new QFilter[] { formIdFilter, formTypeFilter, isDeleteFilter };
			// Loads matching rows keyed by primary key, combining the three filters.
			Map<Object, DynamicObject> tipsMap = BusinessDataServiceHelper.loadFromCache(TIPS_ENTITY_ID, qFilters);
			if (tipsMap == null || tipsMap.isEmpty()) {
				tipsList = new ArrayList<>(0);
				// Caching the empty result lets later openings of forms without tips skip the
				// query.
				HotTipsCacheManager.putToCache(formId, pageType.getValue(), tipsList);
				return tipsList;
			}

			IHottipsBuilder hottipsBuilder = getTipsBuilder(pageType, tipsMap, formId, mobileFormId);

			tipsList = hottipsBuilder.build();
			HotTipsCacheManager.putToCache(formId, pageType.getValue(), tipsList);
		} catch (Exception e) {
			log.error(String.format("Form：%s，Page ype：%s Obtaining online tips fails，ERR：%s", formId, pageType.name(), e.getMessage()),
					e);
		}
		// A failed load or build after a cache miss answers no tips.
		return tipsList == null ? new ArrayList<>(0) : tipsList;
	}

	/**
	 * Only the MobileForm builder also receives the unshortened mobile form id; any other page
	 * type value falls back to FormBuilder.
	 */
	private IHottipsBuilder getTipsBuilder(PageType pageType, Map<Object, DynamicObject> tipsMap, String formId, String mobileFormId) {
		IHottipsBuilder hottipsBuilder = null;
		switch (pageType) {
			case Form:
				hottipsBuilder = new FormBuilder(tipsMap, formId);
				break;
			case MobileForm:
				hottipsBuilder = new MobileFormBuild(tipsMap, formId, mobileFormId);
				break;
			case List:
				hottipsBuilder = new ListBuilder(tipsMap, formId);
				break;
			case MobileList:
				hottipsBuilder = new MobileListBuilder(tipsMap, formId);
				break;
			default:
				hottipsBuilder = new FormBuilder(tipsMap, formId);
				break;
		}

		return hottipsBuilder;
	}

	/**
	 * List pages key tips to the bill form they list, falling back to the list's own form id when
	 * that is blank.
	 */
	private String getFormId(IFormView formView) {
		FormShowParameter showParameter = formView.getFormShowParameter();
		String formId = showParameter.getFormId();
		if (showParameter instanceof ListShowParameter) {
			formId = ((ListShowParameter) showParameter).getBillFormId();
			if (StringUtils.isBlank(formId)) {
				formId = showParameter.getFormId();
			}
		}

		return formId;
	}

	/**
	 * The mobile list test runs first, so a view matching both the mobile list and list checks
	 * counts as MobileList; anything unmatched is Form.
	 */
	private PageType getPageType(IFormView formView) {
		PageType pageType = PageType.Form;
		FormShowParameter showParameter = formView.getFormShowParameter();
		if (formView instanceof MobileListView || showParameter instanceof MobileListShowParameter) {
			pageType = PageType.MobileList;
		} else if (showParameter instanceof ListShowParameter) {
			pageType = PageType.List;
		} else if (formView instanceof MobileBillView || showParameter instanceof MobileFormShowParameter) {
			pageType = PageType.MobileForm;
		}

		return pageType;
	}

	/**
	 * Each call takes a fresh global id, so a re-synced tip gets a new id after its old row is
	 * deleted. The tips map is stored as a JSON string, isDeleted must be a Boolean, and when it
	 * is absent the field keeps its default.
	 */
	private DynamicObject convertToDynamicObject(Map<String, Object> tipsData, Date syncTime, Date auditTime) {
		DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(TIPS_ENTITY_ID));
		long id = DB.genGlobalLongId();
		String formId = (String) tipsData.get(KEY_FORM_ID);
		String controlId = (String) tipsData.get(KEY_CONTROL_ID);
		String formType = StringUtils.isBlank(tipsData.get(KEY_FORM_TYPE)) ? "1" : (String) tipsData.get(KEY_FORM_TYPE);
		String version = (String) tipsData.get(KEY_VERSION);
		String appId = (String) tipsData.get(KEY_APPID);
		String bizCloudId = (String) tipsData.get(KEY_BIZCLOUD_ID);
		Boolean isDelete = (Boolean) tipsData.get(KEY_IS_DELETE);
		Map<String, Object> tips = (Map<String, Object>) tipsData.get("tips");
		obj.set(KEY_ID, id);
		obj.set(KEY_FORMID, formId);
		obj.set(KEY_TIPSDATA, SerializationUtils.toJsonString(tips));
		obj.set(KEY_CONTROLKEY, controlId);
		obj.set(KEY_FORMTYPE, formType);
		obj.set(KEY_VERSION, version);
		obj.set(KEY_SYNCTIME, syncTime);
		obj.set(KEY_BIZCLOUD, bizCloudId);
		obj.set(KEY_BIZAPP, appId);
		if (auditTime != null)
			obj.set(KEY_AUDITTIME, auditTime);

		if (isDelete != null)
			obj.set(KEY_IS_DELETE_LOW, isDelete ? IS_DELETE_TRUE : IS_DELETE_FALSE);

		return obj;
	}

	/**
	 * Sends one batch delete with a parameter row per tip; duplicate keys just match nothing the
	 * second time.
	 */
	private void delTipsData(List<ThreeTuple> paramList) {
		if (paramList == null || paramList.isEmpty())
			return;

		// This joins the enclosing save transaction, so the delete rolls back with a failed save.
		try (TraceSpan span = Tracer.create("HotTipsServiceImpl", "delTipsData");
			 TXHandle txHandle = TX.required("delTipsData")) {
			// fkey is matched against the control id, and fformtype against the form type string
			// built in syncTips.
			String sql = String.format("delete from %s where fformid=? and fkey = ? and fformtype = ?", TIPS_TABLE);
			List<Object[]> list = new ArrayList<>(10);
			for (ThreeTuple obj : paramList) {
				Object[] param = {obj.item1, obj.item2, obj.item3};
				list.add(param);
			}

			DB.executeBatch(DBRoute.basedata, sql, list);
		}
	}

	/**
	 * Builds a body of the form {"syncTipsParaIn": {...}}. lastSyncTime comes from the sync-info
	 * table unless overridden and is omitted when none is recorded; dateTime defaults to now. Any
	 * failure, including a false status, is rethrown as RuntimeException.
	 */
	private Map<String, Object> getTipsData(Map<String, Object> param) {
		Map<String, Object> body = new HashMap<>(16);
		Map<String, Object> syncTipsParaIn = new HashMap<>(16);
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateTime = new Date();
		Map<String, String> verMap = getCosmicVer();
		String product = getProduct();
		syncTipsParaIn.put(KEY_PRODUCT, product);
		// The data center is identified by the current account id.
		syncTipsParaIn.put("dataCenterId", RequestContext.get().getAccountId());
		Date lastSyncTime = getTipsSyncTime();
		if (param != null && !param.isEmpty()) {
			if (param.get("dateTime") != null)
				dateTime = (Date) param.get("dateTime");

			if (param.get("lastSyncTime") != null)
				lastSyncTime = (Date) param.get("lastSyncTime");
		}
		if (lastSyncTime != null) {
			syncTipsParaIn.put("lastSyncTime", datetimeFormat.format(lastSyncTime));
		}

		syncTipsParaIn.put("dateTime", datetimeFormat.format(dateTime));
		syncTipsParaIn.put("bizVersion", verMap.get("cosmic_biz"));
		syncTipsParaIn.put("cosmicVersion", verMap.get("cosmic_bos"));
		body.put("syncTipsParaIn", syncTipsParaIn);
		String bodyStr = SerializationUtils.toJsonString(body);
		log.info(String.format("This tips synchronization parameter: %s", bodyStr));
		try {
			// May block for about 30 seconds while the app application is pending.
			ApiCommonResult<ThirdAppApplyDto> apiCommonResult = getThirdApp();
			String tipsResApi = getTipsSyncResApi(apiCommonResult.getData());
			log.info(String.format("api接口地址：%s", tipsResApi));
			CustomApiResult<Map> customApiResult = HottipsAuthUtil.doDigestApiRequest(tipsResApi, apiCommonResult.getData(), Map.class, bodyStr);
			String resp = (customApiResult == null) ? "" : SerializationUtils.toJsonString(customApiResult);
			log.warn(String.format("Get tips response：%s", resp));
			boolean status = (customApiResult == null) ? false : customApiResult.isStatus();
			// A null result and a false status both throw here; the catch below wraps that as
			// RuntimeException.
			if (customApiResult == null || !status) {
				String msg = String.format("url:%s Get tips response fails，response：%s", tipsResApi, resp);
				log.warn(msg);
				throw new KDException(new ErrorCode("bos-exception", resp));
			}
			// syncTips reads the keys data, syncTime, auditTime and tipsCount from this map.
			return customApiResult.getData();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * License mode type 4 switches to the alternative product string; every other mode keeps the
	 * default.
	 */
	private String getProduct() {
		String product = "constellation";
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		if (modelType == 4) {
			product = "galaxy";
		}

		return product;
	}

	/**
	 * Without version infos, both entries fall back to the database version. Otherwise the entry
	 * whose product number is the bos key fills the bos version, any other entry fills the biz
	 * version, with the last one winning, and each falls back to the other when missing.
	 */
	private Map<String, String> getCosmicVer() {
		Map<String, String> map = new HashMap<>(16);

		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		List<IndustryVersionInfo> versionInfos = null;
		if (modelType == 4) {
			versionInfos = IndustryVersionService.getGalaxyVersionInfos();
		} else {
			versionInfos = IndustryVersionService.getVersionInfos();
		}

		IndustryVersionInfo bizVersion = null;
		IndustryVersionInfo bosVersion = null;

		String dbVer = "";
		String bosVer = "";
		String bizVer = "";
		if (versionInfos == null || versionInfos.isEmpty()) {
			dbVer = DBVersion.getVer();
			bosVer += dbVer;
			bizVer += dbVer;
		} else {
			for (IndustryVersionInfo version : versionInfos) {
				if ("cosmic_bos".equals(version.getProductNumber())) {
					bosVersion = version;
				} else {
					bizVersion = version;
				}
			}

			bosVer += (bosVersion == null ? (bizVersion == null ? "" : bizVersion.getVersion()) : bosVersion.getVersion());
			bizVer += (bizVersion == null ? (bosVersion == null ? "" : bosVersion.getVersion()) : bizVersion.getVersion());
		}

		map.put("cosmic_bos", formatVer(bosVer));
		map.put("cosmic_biz", formatVer(bizVer));
		return map;
	}

	private String formatVer(String version) {
		String ver = "";
		if (StringUtils.isNotBlank(version)) {
			String[] verStrs = version.split("\\.");
			String iterator = "0";
			if (verStrs.length > 2) {
				iterator = verStrs[2];
			}
			ver = String.format("%s.%s.%s", verStrs[0], verStrs[1], iterator);
		}

		return ver;
	}

	/**
	 * Reads only the first row; null when the sync-info table is empty.
	 */
	private Date getTipsSyncTime() {
		String sql = "select fsynctime from T_BAS_HOTTIPS_SYNCINFO";
		ResultSetHandler<Date> action = rs -> {
			if (rs.next()) {
				return rs.getTimestamp("fsynctime");
			}
			return null;
		};
		return DB.query(DBRoute.basedata, sql, action);
	}


	/**
	 * Keeps a single row with FID 1 stamped with the database server's current time, not the
	 * platform's syncTime; with no readable time, the table is emptied and the row inserted again.
	 */
	private void saveSyncInfo() {
		String insVerSql = "insert into T_BAS_HOTTIPS_SYNCINFO (FID, FSYNCTIME) values(1, getdate());";
		String updVerSql = "update T_BAS_HOTTIPS_SYNCINFO SET FSYNCTIME = getdate() where FID = 1;";
		if (getTipsSyncTime() == null) {
			DB.execute(DBRoute.basedata, "delete from T_BAS_HOTTIPS_SYNCINFO;", null);
			DB.execute(DBRoute.basedata, insVerSql, null);
		} else {
			DB.execute(DBRoute.basedata, updVerSql, null);
		}
	}

	/**
	 * Makes at most six calls. A pending code sleeps 5 seconds before retrying, while a null
	 * result or an unknown code retries at once. After six attempts without code "0" it throws,
	 * and an interrupt during the sleep is wrapped in RuntimeException.
	 */
	private ApiCommonResult<ThirdAppApplyDto> getThirdApp() {
		ThirdAppApplyInfoDto thirdAppApplyInfoDto = new ThirdAppApplyInfoDto();
		int maxApplyTimes = 6;
		// retry while the third-party app parameters are still being applied for
		for (int i = 0; i < maxApplyTimes; i++) {
			ApiCommonResult<ThirdAppApplyDto> apiCommonResult = (ApiCommonResult<ThirdAppApplyDto>) DispatchApiServiceHelper.invokeApiService(ThirdAppApplyClientService.class.getSimpleName(), "findThirdAppApplyInfo", new Object[]{thirdAppApplyInfoDto});
			if (apiCommonResult == null) {
				log.info(String.format("Failed to obtain the third-party application application parameters. %s attempts will be made", (i + 1)));
			} else {
				String errorCode = apiCommonResult.getErrorCode();
				if (ERROR_CODE_APPLYING.equals(errorCode) || ERROR_CODE_APPLY_SUBMIT.equals(errorCode)) {
					log.info(String.format("The third-party application application parameters are being applied for. Wait 5 seconds and retry for the %s time", (i + 1)));

					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					continue;
				}

				if (ERROR_CODE_SUCCESS.equals(errorCode)) {
					return apiCommonResult;
				}
			}
		}

		throw new KDException(ResManager.loadKDString("第三方应用参数申请中，获取申请参数失败，请稍后再试。", "HotTipsServiceImpl_0", BOS_MSERVICE_FORM));
	}
}
