package kd.bos.kflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

/** Stand-in of the platform's flow design service interface and its defaults. */
public interface IFlowDesignService {
    void batchCreateReference(List<Map<String, Object>> references);

    default void deleteReference(Object[] ids) {
    }

    default List<Long> loadInstances(List<String> appIds) {
        return new ArrayList<>();
    }

    default String genReferenceId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
