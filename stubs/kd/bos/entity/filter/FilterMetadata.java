package kd.bos.entity.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.dao.MetadataReader;

/**
 * Stand-in of the platform's filter metadata: the compare categories and their compare types, read
 * once from filtermetadata.json on the class path, with the translations of the language rows of
 * metadata id 269QKQ0Q4X58 (T_META_FORMDESIGN_L) applied, until cleareCache.
 */
public class FilterMetadata {
    public static final String METADATA_ID = "269QKQ0Q4X58";
    private static final String RESOURCE = "/filtermetadata.json";
    private static volatile FilterMetadata cache;

    private List<CompareCategory> compareCategories = new ArrayList<>();

    public static FilterMetadata get() {
        FilterMetadata meta = cache;
        if (meta == null) {
            try (InputStream in = FilterMetadata.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(RESOURCE + " is not on the class path");
                }
                meta = JSON.parseObject(in, FilterMetadata.class);
            } catch (IOException e) {
                throw new IllegalStateException(RESOURCE + ": " + e.getMessage(), e);
            }
            meta = (FilterMetadata) MetadataReader.applyLocaleRows(METADATA_ID, meta, Arrays.asList(OrmUtils.getDataEntityType(FilterMetadata.class),
                    OrmUtils.getDataEntityType(CompareCategory.class), OrmUtils.getDataEntityType(CompareType.class)));
            cache = meta;
        }
        return meta;
    }

    public static void cleareCache() {
        cache = null;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = CompareCategory.class)
    public List<CompareCategory> getCompareCategories() { return compareCategories; }
    public void setCompareCategories(List<CompareCategory> compareCategories) { this.compareCategories = compareCategories; }
}
