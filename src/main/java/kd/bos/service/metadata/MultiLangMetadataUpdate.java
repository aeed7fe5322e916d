/*
 * Applies a batch of translated strings to a form's stored metadata and saves it. doCustomService
 * reads the request map into instance fields (target languages, rebuild flag, dirty-locale flag
 * and version). It optionally gunzips the locale list, groups its data under "form" or "entity",
 * and hands that to updateLocaleMeta. updateLocaleMeta loads form or print metadata, binds entity
 * metadata when an entity number exists, and writes translations through convertTo and
 * restoreLang. It then either saves the whole metadata or only the per-language design rows. Calls
 * on one instance share these fields, so values set by one call remain for the next unless
 * overwritten.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.service.metadata.util.MultiParam;
import kd.bos.service.metadata.util.MultilingualTranslationUtil;

public class MultiLangMetadataUpdate implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(MultiLangMetadataUpdate.class);
	private static final String ENTITY = "entity";

	/**
	 * Created anew in convertTo for the model type of the metadata being restored; restoreLang
	 * reads its binder, so convertTo must set it first.
	 */
	private MetadataSerializer serializer;

	/**
	 * Target languages; set to just en_US when the request gives none, and also used by
	 * saveDesignToDB to pick which design rows to write.
	 */
	private List<String> tlangs;

	/**
	 * Source language passed to setNullLoaceValue for each target language.
	 */
	private String slang = "zh_CN";

	private String curFormId = "";

	/**
	 * Defaults to true and is passed through to MultilingualTranslationUtil.readMeta.
	 */
	private boolean ignoreDirtyLocale = true;

	/**
	 * When true, updateLocaleMeta skips the full save and writes only the matching per-language
	 * design rows.
	 */
	private Boolean cancelRebuild = false;

	/**
	 * Only overwritten when the request carries a version, so otherwise a value from an earlier
	 * call on the same instance is kept.
	 */
	private Long version = 0l;

	/**
	 * 将多语言翻译内容转换还原成对应的MetaData对象
	 * 
	 * @param meta
	 * @param localeItemMap key（1级）=多语言key,value（2级）={key=key,locale=语言字符串, value=对应的翻译文本}
	 * @return 还原后的meta对象
	 */
	@SuppressWarnings("rawtypes")
	private AbstractMetadata convertTo(AbstractMetadata meta, List<Map<String, Map<String, Object>>> localeItemMap) {
		String modelType = meta.getModelType();
		this.serializer = new MetadataSerializer(modelType);
		this.restoreLang(meta, localeItemMap);
		return meta;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public ApiResult doCustomService(Map<String, Object> localeDataMap) {

		try {
			// 表单标识（多语言meta操作是基于form的）
			String formId = (String) localeDataMap.get("id");
			this.tlangs = (List<String>) localeDataMap.get("tlangs");
			// A missing key gives String.valueOf(null) = "null", which parses as false.
			cancelRebuild = Boolean.parseBoolean(String.valueOf(localeDataMap.get("cancelRebuild")));
			ignoreDirtyLocale = Boolean
					.parseBoolean(String.valueOf(localeDataMap.getOrDefault("ignoreDirtyLocale", "true")));
			if (localeDataMap.get("version") != null) {
				version = Long.parseLong(String.valueOf(localeDataMap.get("version")));
			}

			// Same parsing: if the key is absent or not "true" in any case, the list is read as
			// plain data, not gzip-compressed JSON.
			Boolean isEncrypt = Boolean.valueOf(String.valueOf(localeDataMap.get("isEncrypt")));

			// 未指定目标语言时默认为en_US
			if (this.tlangs == null || this.tlangs.isEmpty()) {
				this.tlangs = new ArrayList<>();
				tlangs.add("en_US");
			}
			this.curFormId = formId;

			// formId转换id
			String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
			log.info("begin update localevalue , formid = " + formId + ",data :"
					+ SerializationUtils.toJsonString(localeDataMap));
			List<Map<String, Object>> list = null;
			// A compressed list arrives as a string, which is gunzipped as UTF-8 and parsed back
			// into a list of maps.
			if (isEncrypt) {
				list = (List<Map<String, Object>>) //
						SerializationUtils.fromJsonString(//
								GzipUtils.uncompress(//
										localeDataMap.get("localeList").toString(), "utf-8"), //
								List.class);
			} else {
				list = (List<Map<String, Object>>) localeDataMap.get("localeList");

			}

			// 多语言翻译内容，如：{standardtextfield_t={locale=en_US,
			// key=standardtextfield_t, value=Item}}
			Map<String, Object> localeItemMap = new HashMap<>();

			Map<String, Object> localeItems;
			// A null list or an element without "type" throws here and ends in the failure result
			// below. Every type other than "form" is stored as entity, and a later element of the
			// same type replaces an earlier one.
			for (Map<String, Object> locales : list) {
				localeItems = (Map<String, Object>) locales.get("data");
				// 表单还是实体？
				if (locales.get("type").toString().equals("form")) {
					localeItemMap.put("form", localeItems);
				} else {
					localeItemMap.put(ENTITY, localeItems);
				}

			}

			// 更新多语言元数据
			this.updateLocaleMeta(id, localeItemMap);
		} catch (Exception e) {
			// 记录错误日志
			log.error("apply localevalue fail, formId : {}, data : {}, 更新多语言词条失败：{}", curFormId,
					SerializationUtils.toJsonString(localeDataMap), e.getMessage());
			// The exception message is placed into the localized failure text; success is returned
			// only when nothing threw.
			return ApiResult
					.fail(String.format(ResManager.loadKDString("更新多语言词条失败%s", "MultiLangMetadataUpdate_0",
							"bos-mservice-form", new Object[0]), e.getMessage()));
		}
		return ApiResult.success(ResManager.loadKDString("更新多语言词条成功", "MultiLangMetadataUpdate_1", "bos-mservice-form",
				new Object[0]));
	}

	/**
	 * 将多语言翻译内容还原到对应的MetaData对象中
	 * 
	 * @param metadata    对应的表单或者实体meta对象
	 * @param localeItems key（1级）=多语言key,value（2级）={key=key,locale=语言字符串,
	 *                    value=对应的翻译文本}
	 */
	@SuppressWarnings("rawtypes")
	private void restoreLang(AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
		// Needs the serializer binder that convertTo sets just before.
		LangWriter writer = new LangWriter(this.serializer.getBinder(), metadata, localeItems);
		// All target languages are applied first, then each target language is passed to
		// setNullLoaceValue together with the source language.
		writer.setLoaceValue(this.tlangs);
		// 清除无法读取到值的翻译属性
		for (String tlang : this.tlangs) {
			writer.setNullLoaceValue(tlang, this.slang);
		}
	}

	/**
	 * 获取元数据（读取dirtym）
	 * 
	 * @param id
	 * @param category
	 * @return
	 */
	private AbstractMetadata readMeta(String id, MetaCategory category) {
		return MultilingualTranslationUtil.readMeta(id, category, this.ignoreDirtyLocale);
	}

	/**
	 * 更新操作
	 * 
	 * @param id            Form Id
	 * @param localeItemMap 表单及实体的多语言翻译内容
	 */
	@SuppressWarnings("rawtypes")
	public void updateLocaleMeta(String id, Map<String, Object> localeItemMap) {
		// 读取表单设计元数据
		AbstractMetadata abstractMetadata = readMeta(id, MetaCategory.Form);
		// Only form and print metadata are handled; any other result, including null, ends the
		// method without saving.
		if (abstractMetadata instanceof FormMetadata) {
			FormMetadata formMetaData = (FormMetadata) abstractMetadata;

			// 基础资料类型还需要读取对应的实体元数据,并绑定
			String entityNumber = MetadataDao.getEntityNumberById(id);
			// An entity number means the form has its own entity, read with the same id and bound
			// so both can be translated and saved together.
			if (StringUtils.isNotBlank(entityNumber)) {
				EntityMetadata entityMetaData = (EntityMetadata) readMeta(id, MetaCategory.Entity);
				formMetaData.bindEntityMetadata(entityMetaData);
			}

			// Without "form" data the form's texts stay unchanged, but the form is still saved
			// below.
			if (localeItemMap.get("form") != null) {

				List<Map<String, Map<String, Object>>> items = new ArrayList<>();
				@SuppressWarnings("unchecked")
				Map<String, Map<String, Object>> itemdatas = (Map<String, Map<String, Object>>) localeItemMap
						.get("form");
				buildLocaleItem(itemdatas, items);

				this.convertTo(formMetaData, items);
			}

			// 如果是基础资料类型，还需要设置实体的多语言翻译内容
			if (formMetaData.getId().equals(formMetaData.getEntityId()) && localeItemMap.get(ENTITY) != null
					&& formMetaData.getEntityMetadata() != null) {

				// Entity texts are applied only when the form id equals its entity id and entity
				// metadata was bound above.
				List<Map<String, Map<String, Object>>> items = new ArrayList<>();
				@SuppressWarnings("unchecked")
				Map<String, Map<String, Object>> itemdatas = (Map<String, Map<String, Object>>) localeItemMap
						.get(ENTITY);
				buildLocaleItem(itemdatas, items);

				this.convertTo(formMetaData.getEntityMetadata(), items);
			}

			// 保存操作
			MultiParam param = new MultiParam(version, tlangs);
			// Form saves use the locale writer built from the version and target languages.
			MetadataWriter writer = MultilingualTranslationUtil.getLocaleMetadataWriter(param,
					formMetaData.getModelType());

			// Default path: save the whole metadata, together with the entity metadata when it is
			// bound.
			if (!cancelRebuild) {
				// 直接保存元数据

				if (formMetaData.getEntityMetadata() != null) {
					writer.save(formMetaData, formMetaData.getEntityMetadata());
				} else {
					writer.save(formMetaData);
				}

			} else {

				// With rebuild cancelled, only design rows are produced, and saveDesignToDB keeps
				// just those for the target languages.
				List<AbstractDesignMeta> designeMetas = new ArrayList<>(2);
				if (formMetaData.getEntityMetadata() != null) {
					designeMetas.addAll(writer.convertToDesignMeta(formMetaData, formMetaData.getEntityMetadata()));
				} else {
					designeMetas.addAll(writer.convertToDesignMeta(formMetaData));
				}

				for (AbstractDesignMeta dmeta : designeMetas) {
					saveDesignToDB(writer, dmeta);

				}
			}

		} else if (abstractMetadata instanceof PrintMetadata) {
			PrintMetadata printMetaData = (PrintMetadata) abstractMetadata;

			// 更新多语言元数据
			if (localeItemMap.get("form") != null) {
				List<Map<String, Map<String, Object>>> items = new ArrayList<>();
				@SuppressWarnings("unchecked")
				Map<String, Map<String, Object>> itemdatas = (Map<String, Map<String, Object>>) localeItemMap
						.get("form");
				buildLocaleItem(itemdatas, items);
				this.convertTo(printMetaData, items);
			}

			// 保存
			MetadataWriter writer = new MetadataWriter(printMetaData.getModelType());
			if (!cancelRebuild) {
				writer.save(printMetaData);

			} else {
				List<AbstractDesignMeta> designeMetas = writer.convertToDesignMeta(printMetaData);
				for (AbstractDesignMeta dmeta : designeMetas) {
					saveDesignToDB(writer, dmeta);

				}
			}
		}
	}

	/**
	 * save designmeta data to database
	 * 
	 * @param writer
	 * @param dmeta
	 */
	private void saveDesignToDB(MetadataWriter writer, AbstractDesignMeta dmeta) {
		// Rows that are not DesignMetaL, or whose locale matches no target language (ignoring
		// case), are not written. For a match, the stored language row is deleted before the new
		// one is saved; a language listed twice repeats both steps.
		if (dmeta instanceof DesignMetaL) {
			for (String lan : this.tlangs) {
				if (lan.equalsIgnoreCase(((DesignMetaL) dmeta).getLocaleId())) {
					MetadataWriter.delFormMetadataLang((DesignMetaL) dmeta);
					IDataEntityType metadataType = OrmUtils.getDataEntityType(dmeta.getClass());
					BusinessDataWriter.save(metadataType, new Object[] { dmeta });
				}
			}
		}
	}

	private void buildLocaleItem(Map<String, Map<String, Object>> itemdatas,
			List<Map<String, Map<String, Object>>> items) {
		// Splits the map into single-entry maps, so {a=x, b=y} becomes [{a=x}, {b=y}], the list
		// shape LangWriter takes; order follows the map's iteration.
		for (Map.Entry<String, Map<String, Object>> item : itemdatas.entrySet()) {
			Map<String, Map<String, Object>> map = new HashMap<>();
			map.put(item.getKey(), item.getValue());
			items.add(map);
		}
	}

}
