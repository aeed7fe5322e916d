package kd.bos.metadata.domainmodel.define;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the platform's domain model type factory: the types are cached per account in the
 * cache region "domainmodeltype" (hash type = account id, key = domain model type id).
 * A type is defined by the JSON of its row in T_META_DOMAINMODELTYPE (FID, FDATA):
 * {"id", "name", "elementTypes": [{"id", "name", "properties": [{"propertyName"}]}],
 *  "categories": [{"id", "name", "elementTypes": [element type ids]}]}.
 */
public class DomainModelTypeFactory {
    private static final Log log = LogFactory.getLog(DomainModelTypeFactory.class);
    private static final String REGION = "domainmodeltype";

    public static void removeCache(String domainModelTypeId) {
        String accountId = RequestContext.get().getAccountId();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).remove(accountId, domainModelTypeId);
        log.info("domain model type cache removed: " + domainModelTypeId + " (account " + accountId + ")");
    }

    /** A new instance of the domain model type (callers may change it), or null when it is not defined. */
    public static DomainModelType getDomainModelType(String domainModelTypeId) {
        String accountId = RequestContext.get().getAccountId();
        kd.bos.cache.DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        String json = (String) cache.get(accountId, domainModelTypeId);
        if (json == null) {
            json = DB.query(DBRoute.meta, "select FDATA from T_META_DOMAINMODELTYPE where FID = ?",
                    new Object[] {domainModelTypeId}, rs -> rs.next() ? rs.getString(1) : null);
            if (json == null) {
                return null;
            }
            cache.put(accountId, domainModelTypeId, json);
        }
        JSONObject def = JSON.parseObject(json);
        DomainModelType type = new DomainModelType();
        type.setId(def.getString("id"));
        type.setName(def.getString("name"));
        JSONArray elements = def.getJSONArray("elementTypes");
        for (int i = 0; elements != null && i < elements.size(); i++) {
            JSONObject e = elements.getJSONObject(i);
            ElementType elementType = new ElementType();
            elementType.setId(e.getString("id"));
            elementType.setName(e.getString("name"));
            JSONArray props = e.getJSONArray("properties");
            for (int j = 0; props != null && j < props.size(); j++) {
                Property property = new Property();
                property.setPropertyName(props.getJSONObject(j).getString("propertyName"));
                elementType.getProperties().add(property);
            }
            type.getElementTypes().put(elementType.getId(), elementType);
        }
        JSONArray categories = def.getJSONArray("categories");
        for (int i = 0; categories != null && i < categories.size(); i++) {
            JSONObject c = categories.getJSONObject(i);
            Category category = new Category();
            category.setId(c.getString("id"));
            category.setName(c.getString("name"));
            JSONArray ids = c.getJSONArray("elementTypes");
            for (int j = 0; ids != null && j < ids.size(); j++) {
                ElementType elementType = type.getElementTypes().get(ids.getString(j));
                if (elementType != null) {
                    category.getElementTypes().add(elementType);
                }
            }
            type.getCategories().add(category);
        }
        return type;
    }
}
