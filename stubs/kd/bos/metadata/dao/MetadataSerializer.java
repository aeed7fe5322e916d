package kd.bos.metadata.dao;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

/**
 * Stand-in of the platform's metadata serializer of a domain model: dcxml of designer metadata
 * through one binder, whose locale (setLCId) the XML is written and read in.
 */
public class MetadataSerializer {
    private final DcBinder binder;

    public MetadataSerializer(String modelType) {
        this.binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
    }

    public DcBinder getBinder() {
        return binder;
    }

    /**
     * The XML of the metadata: all of it without a base, else its differences from the base; with
     * onlyLocale, the differences of its texts in the binder's locale only.
     */
    public String buildDiffXml(Object metadata, Object base, boolean onlyLocale) {
        DcxmlSerializer serializer = new DcxmlSerializer(binder);
        serializer.setIndent(true);
        serializer.setNewlines(true);
        serializer.setOnlyLocaleVale(onlyLocale);
        return serializer.serializeToString(metadata, base);
    }

    /** The metadata of the XML, read onto a copy of the base when the XML is a diff. */
    public Object deserializeFromXml(String xml, Object base) {
        return new DcxmlSerializer(binder).deserializeFromString(xml, base);
    }
}
