package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/** Stand-in of the platform's compare category (text, number, date, ...): its name and the compare types it offers. */
public class CompareCategory {
    private String id;
    private LocaleString name = new LocaleString();
    private List<CompareType> compareTypes = new ArrayList<>();

    @SimplePropertyAttribute
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    @SimplePropertyAttribute
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }

    @CollectionPropertyAttribute(collectionItemPropertyType = CompareType.class)
    public List<CompareType> getCompareTypes() { return compareTypes; }
    public void setCompareTypes(List<CompareType> compareTypes) { this.compareTypes = compareTypes; }
}
