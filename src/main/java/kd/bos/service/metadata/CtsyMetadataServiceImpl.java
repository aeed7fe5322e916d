/*
 * Collects, for one entity, every entity it refers to through basedata and multi-class properties,
 * follows those references transitively, and groups them by depth. getObjectTypeRefs starts the
 * walk at level 0. buildObjectTypeRefs scans properties and goes into collection item types at the
 * same level. handleRefEntity records each referenced entity in the shared Item and recurses one
 * level deeper only the first time that entity is seen, which stops cycles. The result lists
 * entity numbers in ascending level order, with each entity appearing once.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 元数据接口实现
 */
public class CtsyMetadataServiceImpl implements ICtsyMetadataService {

    private static Log log = LogFactory.getLog(CtsyMetadataServiceImpl.class);

    @Override
    public List<String> getObjectTypeRefs(String entity) throws Exception {
        // 实体 metadata
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // If the metadata lookup returns null, the method throws a checked Exception rather than
        // returning an empty list.
        if (entityType == null) {
            throw new Exception("EntityMetadata not found, entity:" + entity);
        }
        Item item = new Item();
        buildObjectTypeRefs(entityType, item, 0);
        Map<Integer, Set<String>> map = item.getMap();
        StringBuilder sb = new StringBuilder();
        List<String> result = new ArrayList<>();
        // HashMap keys have no order, so the levels are sorted. Direct references (level 0) come
        // first, then their references (level 1), and so on.
        List<Integer> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        for (Integer key : keys) {
            Set<String> set = map.get(key);
            result.addAll(set);
            // The per-level grouping is only written to the debug log; callers receive the
            // flattened list.
            sb.append("index:").append(key).append(" ").append(Collections.singletonList(set)).append("\n");
        }
        log.debug(sb.toString());
        return result;
    }

    /**
     * 递归加载属性
     */
    private void buildObjectTypeRefs(IDataEntityType entityType, Item item, int level) {
        // A referenced entity whose metadata lookup returned null ends that branch without an
        // error.
        if (entityType == null) {
            return;
        }
        // 注意循环依赖问题
        for (IDataEntityProperty property : entityType.getProperties()) {
            // 集合属性
            if (property instanceof ICollectionProperty) {
                // Collection properties are walked at the same level, because their item type is
                // part of this entity and not a referenced one.
                buildObjectTypeRefs(((ICollectionProperty) property).getItemType(), item, level);
                continue;
            }
            // Properties with a blank alias are skipped completely, including basedata and
            // multi-class properties.
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            // 多类别
            if (property instanceof ItemClassProp) {
                // The multi-class property names a type property on the same entity type. The
                // getBaseEntityIds of that type property supply the referenced entity numbers, and
                // each non-empty number is handled as a reference.
                ItemClassTypeProp typeProp = (ItemClassTypeProp)entityType.getProperties().get(((ItemClassProp) property).getTypePropName());
                if (typeProp == null) {
                    continue;
                }
                for (String refEntityNumber : typeProp.getBaseEntityIds()) {
                    if (StringUtils.isNotEmpty(refEntityNumber)) {
                        handleRefEntity(item, refEntityNumber, level);
                    }
                }
                continue;
            }
            // 基础资料属性、辅助资料属性
            else if (property instanceof BasedataProp && StringUtils.isNotBlank(((BasedataProp) property).getBaseEntityId())) {
                String refEntityId = ((BasedataProp) property).getBaseEntityId();
                handleRefEntity(item, refEntityId, level);
            }
        }
    }

    private void handleRefEntity(Item item, String refEntityId, int level) {
        // Recursion happens only when put reports a first sighting, so an entity reachable by
        // several paths is expanded once. Example: root A refers to B, and B refers back to A. B
        // is recorded at level 0 and A at level 1, and A's second walk stops at B. The root can
        // therefore appear in its own result.
        if (StringUtils.isNotEmpty(refEntityId) && item.put(level, refEntityId)) {
            MainEntityType refEntityType = EntityMetadataCache.getDataEntityType(refEntityId);
            int nextLevel = level + 1;
            buildObjectTypeRefs(refEntityType, item, nextLevel);
        }
    }

    /**
     * Accumulator shared by one getObjectTypeRefs call. all remembers every entity seen in
     * insertion order, and map holds each entity under exactly one level.
     */
    class Item {
        private Map<Integer, Set<String>> map = new HashMap<>();
        private Set<String> all = new LinkedHashSet<>();

        public Map<Integer, Set<String>> getMap() {
            return map;
        }

        public Set<String> getAll() {
            return all;
        }

        /**
         *
         * @param level 第几层
         * @param entity 实体编码
         * @return boolean false-已存在,true-不存在
         */
        boolean put(int level, String entity) {
            // On a first sighting, the entity is filed under the given level and put returns true,
            // so the caller recurses into it.
            if (all.add(entity)) {
                innerAdd(level, entity);
                return true;
            }
            log.debug("level:{},entity:{}", level, entity);
            for (Map.Entry<Integer, Set<String>> entry: map.entrySet()) {
                Set<String> set = entry.getValue();
                Integer oriLevel = entry.getKey();
                // A repeat sighting at a shallower level moves the entity from its deeper set to
                // this level. Equal or deeper repeats change nothing. The entity's own references
                // are not walked again, so they keep the levels from the first walk.
                if (level < oriLevel && set.remove(entity)) {
                    innerAdd(level, entity);
                    break;
                }
            }
            return false;
        }

        private void innerAdd(int level, String entity) {
            Set<String> set = map.get(level);
            if (set == null) {
                set = new HashSet<>(6);
                map.put(level, set);
            }
            set.add(entity);
        }

    }
}
