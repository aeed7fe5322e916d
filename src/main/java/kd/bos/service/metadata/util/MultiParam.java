/*
 * Holds an entity version and a list of language codes that decide which form locale metadata gets
 * that version stamped when it is written.
 */
package kd.bos.service.metadata.util;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 多语业务字段参数类
 */
public class MultiParam {
    /**
     * 实体版本号
     */
    private long version;

    /**
     * 多语种集合
     */
    private List<String> tlangs = new ArrayList<>(10);

    public MultiParam() {
    }

    public MultiParam(long version, List<String> tlangs) {
        this.version = version;
        // A null list leaves the empty default; a given list is copied here, whereas setTlangs
        // keeps the caller's reference.
        if (tlangs != null) {
            this.tlangs.addAll(tlangs);
        }
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<String> getTlangs() {
        return tlangs;
    }

    public void setTlangs(List<String> tlangs) {
        this.tlangs = tlangs;
    }

}
