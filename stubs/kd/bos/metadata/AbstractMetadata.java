package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.Base39Coder;
import kd.bos.db.DB;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

/**
 * Stand-in of the platform's designer metadata base: id, key (the number), name, model type and app
 * of a form, entity or print template; serialized as dcxml (DcxmlSerializer).
 */
public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String modelType;
    private String bizappId;
    private String parentId;
    private String devType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    /** The metadata an extension is based on. */
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    /** Development type ("2": an extension). */
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }

    /** The design row of this metadata holding its XML (a form's row; entities override). */
    public DesignMeta convertToDesignMeta(String xml) {
        return fillDesignMeta(new DesignFormMeta(), xml);
    }

    /** The language row of this metadata for a locale, holding its locale XML. */
    public DesignMetaL convertToDesignMetaL(String localeId, String xml) {
        return fillDesignMetaL(new DesignFormMetaL(), localeId, xml);
    }

    protected DesignMeta fillDesignMeta(DesignMeta dm, String xml) {
        dm.setId(id);
        dm.setNumber(key);
        dm.setModelType(modelType);
        dm.setBizappId(bizappId);
        dm.setData(xml);
        return dm;
    }

    protected DesignMetaL fillDesignMetaL(DesignMetaL dm, String localeId, String xml) {
        dm.setPkId(Base39Coder.toString(DB.genGlobalLongId()));
        dm.setId(id);
        dm.setNumber(key);
        dm.setLocaleId(localeId);
        dm.setName(name == null ? null : name.getItem(localeId));
        dm.setBizappId(bizappId);
        dm.setDataXml(xml);
        return dm;
    }
}
