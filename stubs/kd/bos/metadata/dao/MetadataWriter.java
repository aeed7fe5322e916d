package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Stand-in of the platform's design metadata writer. convertToDesignMeta gives, per metadata, its
 * design row (the zh_CN XML; for an extension its diff from the parent's metadata) and a language
 * row per locale its texts have (the locale diff from the design XML read back). save writes them
 * (the design version goes up by one, each language row replaces the old one of its locale) and
 * rebuilds the runtime metadata of the forms and lone entities saved (MetaRebuilder).
 */
public class MetadataWriter {
    private static final String MAIN_LCID = "zh_CN";

    protected MetadataSerializer serializer;
    protected MetadataWriterPlugIn plugIn = new MetadataWriterPlugIn();

    public MetadataWriter() {
        this(null);
    }

    public MetadataWriter(String modelTypeId) {
        this.serializer = new MetadataSerializer(modelTypeId);
    }

    /** The metadata an extension is based on: its parent's design XML (zh_CN). */
    protected AbstractMetadata readBaseMetadata(AbstractMetadata metadata) {
        return new MetadataReader().readDesignMeta(metadata.getParentId(), metadata instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form);
    }

    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata... metadatas) {
        List<AbstractDesignMeta> dms = new ArrayList<>();
        for (AbstractMetadata metadata : metadatas) {
            AbstractMetadata base = metadata.getParentId() == null || metadata.getParentId().trim().isEmpty() ? null : readBaseMetadata(metadata);
            plugIn.clearRootChildenParentId(metadata);
            serializer.getBinder().setLCId(MAIN_LCID);
            String xml = serializer.buildDiffXml(metadata, base, false);
            DesignMeta designMeta = metadata.convertToDesignMeta(xml);
            plugIn.setDesignMeta(metadata, designMeta);
            dms.add(designMeta);
            Object langBase = serializer.deserializeFromXml(xml, base);
            Set<String> locales = new TreeSet<>();
            collectLocales(metadata, locales);
            for (String locale : locales) {
                serializer.getBinder().setLCId(locale);
                dms.add(metadata.convertToDesignMetaL(locale, serializer.buildDiffXml(metadata, langBase, true)));
            }
            serializer.getBinder().setLCId(MAIN_LCID);
        }
        return dms;
    }

    private void collectLocales(Object obj, Set<String> locales) {
        for (DcProperty p : serializer.getBinder().getProperties(obj.getClass())) {
            Object value = p.getValue(obj);
            if (value instanceof LocaleString) {
                locales.addAll(((LocaleString) value).keySet());
            } else if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    collectLocales(item, locales);
                }
            }
        }
    }

    public void save(AbstractMetadata... metadatas) {
        for (AbstractDesignMeta dm : convertToDesignMeta(metadatas)) {
            if (dm instanceof DesignMetaL) {
                delFormMetadataLang((DesignMetaL) dm);
            } else {
                dm.setVersion(dm.getVersion() + 1);
            }
            BusinessDataWriter.save(OrmUtils.getDataEntityType(dm.getClass()), new Object[] {dm});
        }
        Set<String> formIds = new TreeSet<>();
        for (AbstractMetadata metadata : metadatas) {
            if (metadata instanceof FormMetadata) {
                formIds.add(metadata.getId());
                new MetaRebuilder(null).rebuildRuntimeMetaByNumber(metadata.getKey());
            }
        }
        for (AbstractMetadata metadata : metadatas) {
            if (metadata instanceof EntityMetadata && !formIds.contains(metadata.getId())) {
                new MetaRebuilder(null).rebuildRuntimeMetaByNumber(metadata.getKey());
            }
        }
    }

    /** Deletes the language row of the metadata and locale (form or entity language table by the row's class). */
    public static void delFormMetadataLang(DesignMetaL designMetaL) {
        MetaCategory category = designMetaL instanceof DesignEntityMetaL ? MetaCategory.Entity : MetaCategory.Form;
        DB.execute(DBRoute.meta, "delete from " + category.getLangTable() + " where FID = ? and FLOCALEID = ?",
                new Object[] {designMetaL.getId(), designMetaL.getLocaleId()});
    }
}
