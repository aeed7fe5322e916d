/*
 * Reads and writes design metadata with locale-aware handling. readMeta either uses the standard
 * DAO or a reader whose binder, once its locale differs from the first one it saw, skips creating
 * objects that are not collection item types and skips simple properties of entities it declined
 * to create. getLocaleMetadataWriter returns a writer carrying a MultiParam; the writer turns each
 * metadata into one base design record built in zh_CN plus one locale record per enabled language,
 * stamping the param's version onto matching form locale records.
 */
package kd.bos.service.metadata.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.service.ServiceFactory;

import org.dom4j.Element;

/**
 * @Description 多语翻译SDK工具类
 */
public class MultilingualTranslationUtil {

    /**
     * @param ignoreDirtyLocale 是否使用多语过滤读取器读取元数据
     */
    public static AbstractMetadata readMeta(String id, MetaCategory metaCategory, boolean ignoreDirtyLocale) {
        // With the flag set, deserialization goes through LocaleDelegateDcBinder via the reader's
        // getBinder override.
        if (ignoreDirtyLocale) {
            return new LocaleMetadataReader().readMeta(id, metaCategory);
        }
        return MetadataDao.readMeta(id, metaCategory);
    }

    /**
     * The param drives version stamping in convertToDesignMeta; a null param means nothing is
     * stamped.
     */
    public static LocaleMetadataWriter getLocaleMetadataWriter(MultiParam param, String modelTypeId) {
        LocaleMetadataWriter localeMetadataWriter = new LocaleMetadataWriter(modelTypeId);
        localeMetadataWriter.setParam(param);
        return localeMetadataWriter;
    }

    /**
     * DcBinder增强，用来处理非运行时概念的字段和实体信息
     */
    static class LocaleDelegateDcBinder extends DomainModelBinder {

        /**
         * Holds the locale id seen on the first getMainLcid call; later locales are compared
         * against it to detect locale-only reading.
         */
        private String mainLcid = null;

        public LocaleDelegateDcBinder(DomainModelType type) {
            super(type);
        }

        private String getMainLcid() {
            if (mainLcid == null) {
                mainLcid = getLCId();
            }
            return mainLcid;
        }

        /**
         * Dotted paths of types matched as collection item types, added by shouldCreateInstance.
         */
        private transient Set<String> cachedCollectPropPaths = new HashSet<>(10);

        @Override
        public Object createInstance(IDataEntityType dt) {
            // Returning null leaves the entity absent; readSimpleProperty then treats the null
            // entity as skipped while reading a locale.
            if (!shouldCreateInstance(dt)) {
                return null;
            }
            return super.createInstance(dt);
        }

        @Override
        public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
            // Only in locale mode is a null target ignored and reported as handled; in the main
            // locale the call goes to the base binder unchanged.
            if (isLocaleDeserialization() && entity == null) {
                return true;
            }

            return super.readSimpleProperty(property, propElement, entity);
        }

        private boolean isLocaleDeserialization() {
            // Case-insensitive, so zh_CN and ZH_CN count as the same locale.
            return !StringUtils.equalsIgnoreCase(getMainLcid(), getLCId());
        }

        private boolean shouldCreateInstance(IDataEntityType dt) {
            if (!isLocaleDeserialization()) {
                return true;
            }
            // A type without a parent is never instantiated in locale mode.
            if (dt == null || dt.getParent() == null) {
                return false;
            }
            if (cachedCollectPropPaths.contains(dt.getName())) {
                return true;
            }
            // A type is created only when its name equals the item type name of one of its
            // parent's collection properties.
            List<ICollectionProperty> collectProps = dt.getParent().getProperties().getCollectionProperties(true);
            for (ICollectionProperty collectProp : collectProps) {
                if (StringUtils.equals(collectProp.getItemType().getName(), dt.getName())) {
                    cachedCollectPropPaths.add(getDTFullPath(dt));
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds the name chain from the root down, e.g. names Root, Entry, SubEntry give
         * Root.Entry.SubEntry; null yields null.
         */
        private String getDTFullPath(IDataEntityType dt) {
            if (dt == null) {
                return null;
            }
            String path = dt.getName();
            IDataEntityType parent = dt.getParent();
            while (parent != null) {
                path = parent.getName() + "." + path;
                parent = parent.getParent();
            }
            return path;
        }
    }

    static class LocaleMetadataReader extends MetadataReader {
        protected DcBinder getBinder() {
            // Binds to the domain model of the reader's model type and swaps in the locale-aware
            // binder.
            DomainModelType domainModel = DomainModelType.getDomainModelType(getModelType(), false);
            return new LocaleDelegateDcBinder(domainModel);
        }
    }

    static class LocaleMetadataWriter extends MetadataWriter {

        private MultiParam param;

        public LocaleMetadataWriter() {
        }

        public LocaleMetadataWriter(String modelTypeId) {
            super(modelTypeId);
        }

        @Override
        public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata... metadatas) {
            List<AbstractDesignMeta> dms = new ArrayList<>(10);
            for (AbstractMetadata metadata : metadatas) {
                AbstractMetadata baseMetadata = null;
                if (StringUtils.isNotBlank(metadata.getParentId())) {
                    baseMetadata = readBaseMetadata(metadata);
                    // For dev type "2" entity metadata, the root entity takes its DB route key
                    // from the base metadata read just above.
                    if ("2".equals(metadata.getDevType())){
                        if (metadata instanceof EntityMetadata){
                            String dbRoute = ((EntityMetadata) baseMetadata).getDBRouteKey();
                            ((EntityMetadata) metadata).getRootEntity().setdbRoute(dbRoute);
                        }
                    }
                }
                plugIn.clearRootChildenParentId(metadata);
                if (baseMetadata != null) {
                    plugIn.clearRootChildenParentId(baseMetadata);
                }
                // The base diff is always built in zh_CN with the locale flag false, so it does
                // not depend on the locale left by the previous iteration.
                serializer.getBinder().setLCId("zh_CN");
                String formXml = serializer.buildDiffXml(metadata, baseMetadata, false);
                DesignMeta designMeta = metadata.convertToDesignMeta(formXml);
                dms.add(designMeta);
                plugIn.setDesignMeta(metadata, designMeta);
                // Deserializing the diff over the base gives the merged form that serves as the
                // base for every locale diff below.
                AbstractMetadata formLangBase = (AbstractMetadata) serializer.deserializeFromXml(formXml, baseMetadata);
                plugIn.clearRootChildenParentId(formLangBase);
                //启用语言
                IInteService inteService = ServiceFactory.getService(IInteService.class);
                List<EnabledLang> languages = inteService.getEnabledLang();
                List<String> supportLanguages = new ArrayList<>();
                if (null != languages && !languages.isEmpty()) {
                    for (EnabledLang lang : languages) {
                        if (StringUtils.isNotBlank(lang.getNumber())) {
                            supportLanguages.add(lang.getNumber());
                        }
                    }
                }
                // When no enabled language has a non-blank number, it falls back to zh_CN, zh_TW
                // and en_US.
                if (null == supportLanguages || supportLanguages.isEmpty()) {
                    supportLanguages = Arrays.asList(new String[]{"zh_CN", "zh_TW", "en_US"});
                }
                for (String language : supportLanguages) {
                    // The binder's locale selects which texts go into the locale diff; it stays on
                    // the last language until the next metadata resets it to zh_CN.
                    serializer.getBinder().setLCId(language);
                    String formLangXml = serializer.buildDiffXml(metadata, formLangBase, true);
                    DesignMetaL designMetaL = metadata.convertToDesignMetaL(language, formLangXml);
                    // 多语言情况支持应用版本号（表单）
                    if (designMetaL instanceof DesignFormMetaL && getParam() != null && getParam().getTlangs().contains(language) && getParam().getVersion() != 0) {
                        DesignFormMetaL designFormMetaL = (DesignFormMetaL) designMetaL;
                        designFormMetaL.setVersion(getParam().getVersion());
                    }
                    dms.add(designMetaL);
                }
            }
            return dms;
        }

        public MultiParam getParam() {
            return param;
        }

        public void setParam(MultiParam param) {
            this.param = param;
        }

    }

}
