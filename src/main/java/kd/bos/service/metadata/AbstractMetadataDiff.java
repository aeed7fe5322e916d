/*
 * Base listener handed to DcxmlSerializer while a metadata diff is replayed. Subclasses write
 * readable text into desc, indented by getSpaces according to margin. They add one entry per
 * change through addMetadataDiff and clear compatibility when a change breaks the old version.
 * compareFormMetadata reads desc, the entry list and isCompatibility after replay ends.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcxmlDiffListener;

/**
 * 元数据差异：应用两个版本元数据的差异时，记录变更描述、变更明细及新版本是否兼容旧版本
 */
public abstract class AbstractMetadataDiff implements DcxmlDiffListener {

    /**
     * 当前缩进
     */
    protected int margin = 0;

    /**
     * 是否兼容，出现不兼容的变更时置为 false
     */
    protected boolean compatibility = true;

    /**
     * getDesc hands out this builder itself, so text appended through it collects here.
     */
    private final StringBuilder desc = new StringBuilder();

    /**
     * Entries in the order addMetadataDiff is called; getMetadataDiffs returns this list itself,
     * not a copy.
     */
    private final List<Map<String, Object>> metadataDiffs = new ArrayList<>(10);

    @Override
    public StringBuilder getDesc() {
        return desc;
    }

    public boolean isCompatibility() {
        return compatibility;
    }

    public List<Map<String, Object>> getMetadataDiffs() {
        return metadataDiffs;
    }

    /**
     * 记录一条变更明细
     *
     * @param name 变更的属性或控件
     * @param diffType 变更类型，如 property_modify、ctrl_remove
     * @param compatible 该变更是否兼容
     */
    protected void addMetadataDiff(String name, String diffType, boolean compatible) {
        // LinkedHashMap keeps the keys in name, type, compatible order for the JSON output; the
        // per-entry compatible flag does not change the compatibility field.
        Map<String, Object> diff = new LinkedHashMap<>(4);
        diff.put("name", name);
        diff.put("type", diffType);
        diff.put("compatible", compatible);
        metadataDiffs.add(diff);
    }

    protected String getSpaces() {
        // Example: margin 4 gives four spaces and margin 0 gives an empty string; a negative
        // margin makes the StringBuilder constructor throw.
        StringBuilder spaces = new StringBuilder(margin);
        for (int i = 0; i < margin; i++) {
            spaces.append(' ');
        }
        return spaces.toString();
    }
}
