package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;

/**
 * Stand-in of the platform's deploy metadata: the design rows of one metadata (form and entity)
 * with its app, business unit, master, version and whether it is a language file; written and read
 * as dcxml with getDCBinder().
 */
public class DeployMetadata {
    private String id;
    private String bizappId;
    private String bizunitId;
    private String masterId;
    private long version;
    private boolean multilanguage;
    private List<AbstractDesignMeta> designMetas = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployMetadata.class, DesignFormMeta.class, DesignEntityMeta.class, DesignFormMetaL.class, DesignEntityMetaL.class);
    }

    /** The deploy file of this metadata: its dcxml; a language file when its rows are language rows. */
    public DeployFile toDeployFile(String fileName) {
        for (AbstractDesignMeta dm : designMetas) {
            multilanguage |= dm instanceof DesignMetaL;
        }
        DcxmlSerializer serializer = new DcxmlSerializer(getDCBinder());
        serializer.setIndent(true);
        serializer.setNewlines(true);
        return new DeployFile(fileName, serializer.serializeToString(this, null));
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getBizunitId() { return bizunitId; }
    public void setBizunitId(String bizunitId) { this.bizunitId = bizunitId; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public boolean isMultilanguage() { return multilanguage; }
    public void setMultilanguage(boolean multilanguage) { this.multilanguage = multilanguage; }
    public List<AbstractDesignMeta> getDesignMetas() { return designMetas; }
    public void setDesignMetas(List<AbstractDesignMeta> designMetas) { this.designMetas = designMetas; }
}
