package kd.bos.metadata;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Stand-in of the platform's language row of design metadata: for one locale, the XML of the
 * metadata's texts in that locale (a locale diff, see DcxmlSerializer.setOnlyLocaleVale), keyed by
 * its own pkId; id is the metadata's id.
 */
public abstract class DesignMetaL extends AbstractDesignMeta {
    private String pkId;
    private String localeId;
    private String name;

    @SimplePropertyAttribute(alias = "FPKID", isPrimaryKey = true)
    public String getPkId() { return pkId; }
    public void setPkId(String pkId) { this.pkId = pkId; }

    @Override
    @SimplePropertyAttribute(alias = "FID")
    public String getId() { return super.getId(); }

    @SimplePropertyAttribute(alias = "FLOCALEID")
    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }

    @SimplePropertyAttribute(alias = "FNAME")
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The locale XML (the row's data). */
    public void setDataXml(String dataXml) { setData(dataXml); }
}
