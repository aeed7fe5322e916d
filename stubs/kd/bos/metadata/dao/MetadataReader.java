package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

/**
 * Stand-in of the platform's design metadata reader. A metadata is the dcxml (zh_CN) of its design
 * row (T_META_FORMDESIGN / T_META_ENTITYDESIGN; for an extension, a diff read onto its parent's
 * metadata), then the locale XML of each language row (the _L table) of its parents and its own
 * read onto it in that row's locale, all through one binder of getBinder().
 */
public class MetadataReader {
    private static final String MAIN_LCID = "zh_CN";
    private String modelType;

    public String getModelType() {
        return modelType;
    }

    protected DcBinder getBinder() {
        return new DomainModelBinder(DomainModelType.getDomainModelType(getModelType(), false));
    }

    /**
     * The metadata of the id: its design XML, then the language rows of its parents (an
     * extension's base first) and its own; throws metaNotFound when it has no design row.
     */
    public AbstractMetadata readMeta(String id, MetaCategory category) {
        modelType = designRow(id, category)[1];
        DcBinder binder = getBinder();
        List<String> ids = new ArrayList<>();
        AbstractMetadata meta = readDesign(id, category, binder, ids);
        DcxmlSerializer langSerializer = new DcxmlSerializer(binder);
        langSerializer.setOnlyLocaleVale(true);
        for (String metaId : ids) {
            for (String[] lang : localeRows(category.getLangTable(), metaId)) {
                binder.setLCId(lang[0]);
                meta = (AbstractMetadata) langSerializer.deserializeFromString(lang[1], meta);
            }
        }
        binder.setLCId(MAIN_LCID);
        return meta;
    }

    /** The metadata of the id from its design XML (and its parents') only, in zh_CN. */
    public AbstractMetadata readDesignMeta(String id, MetaCategory category) {
        modelType = designRow(id, category)[1];
        return readDesign(id, category, getBinder(), new ArrayList<>());
    }

    private static String[] designRow(String id, MetaCategory category) {
        String[] row = DB.query(DBRoute.meta, "select FDATA, FMODELTYPE, FPARENTID from " + category.getDesignTable() + " where FID = ?",
                new Object[] {id}, rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null);
        if (row == null || row[0] == null || row[0].trim().isEmpty()) {
            throw new KDException(BosErrorCode.metaNotFound, String.format("metadata %s has no design row in %s", id, category.getDesignTable()));
        }
        return row;
    }

    /** The metadata from the design XML, read onto its parent's for an extension; ids gets the ids read, root first. */
    private AbstractMetadata readDesign(String id, MetaCategory category, DcBinder binder, List<String> ids) {
        String[] row = designRow(id, category);
        AbstractMetadata base = row[2] == null || row[2].trim().isEmpty() ? null : readDesign(row[2], category, binder, ids);
        ids.add(id);
        binder.setLCId(MAIN_LCID);
        AbstractMetadata meta = (AbstractMetadata) new DcxmlSerializer(binder).deserializeFromString(row[0], base);
        if (meta.getModelType() == null) {
            meta.setModelType(row[1]);
        }
        return meta;
    }

    /**
     * The object (of one of the types) with the locale XML of each language row of metadata id in
     * T_META_FORMDESIGN_L read onto it: how the platform's own designer objects (function types,
     * filter metadata) get their translations.
     */
    public static Object applyLocaleRows(String id, Object obj, List<IDataEntityType> dts) {
        ListDcxmlBinder binder = new ListDcxmlBinder(false, dts);
        DcxmlSerializer serializer = new DcxmlSerializer(binder);
        serializer.setOnlyLocaleVale(true);
        for (String[] lang : localeRows(MetaCategory.Form.getLangTable(), id)) {
            binder.setLCId(lang[0]);
            obj = serializer.deserializeFromString(lang[1], obj);
        }
        return obj;
    }

    private static List<String[]> localeRows(String table, String id) {
        return DB.query(DBRoute.meta, "select FLOCALEID, FDATA from " + table + " where FID = ? order by FLOCALEID", new Object[] {id}, rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                String data = rs.getString(2);
                if (data != null && !data.trim().isEmpty()) {
                    rows.add(new String[] {rs.getString(1), data});
                }
            }
            return rows;
        });
    }
}
