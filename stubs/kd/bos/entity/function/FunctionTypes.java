package kd.bos.entity.function;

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
 * Stand-in of the platform's function registry: the function groups and types read once from
 * functiontypes.json on the class path, with the translations of the language rows of metadata id
 * 269QKQ0MGDHP (T_META_FORMDESIGN_L) applied, until clearCache.
 */
public class FunctionTypes {
    public static final String METADATA_ID = "269QKQ0MGDHP";
    private static final String RESOURCE = "/functiontypes.json";
    private static volatile FunctionTypes cache;

    private List<FunctionGroup> functionGroups = new ArrayList<>();
    private List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = cache;
        if (types == null) {
            try (InputStream in = FunctionTypes.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(RESOURCE + " is not on the class path");
                }
                types = JSON.parseObject(in, FunctionTypes.class);
            } catch (IOException e) {
                throw new IllegalStateException(RESOURCE + ": " + e.getMessage(), e);
            }
            types = (FunctionTypes) MetadataReader.applyLocaleRows(METADATA_ID, types, Arrays.asList(OrmUtils.getDataEntityType(FunctionTypes.class),
                    OrmUtils.getDataEntityType(FunctionGroup.class), OrmUtils.getDataEntityType(FunctionType.class)));
            cache = types;
        }
        return types;
    }

    public static void clearCache() {
        cache = null;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = FunctionGroup.class)
    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public void setFunctionGroups(List<FunctionGroup> functionGroups) {
        this.functionGroups = functionGroups;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = FunctionType.class)
    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public void setFunctionTypes(List<FunctionType> functionTypes) {
        this.functionTypes = functionTypes;
    }
}
