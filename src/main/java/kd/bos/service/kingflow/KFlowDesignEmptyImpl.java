/*
 * Provides a flow design service that does no work of its own. batchCreateReference does nothing.
 * deleteReference, loadInstances and genReferenceId only forward to the IFlowDesignService default
 * methods, so they behave as those defaults define.
 */
package kd.bos.service.kingflow;

import java.util.List;
import java.util.Map;

import kd.bos.kflow.api.IFlowDesignService;

public class KFlowDesignEmptyImpl implements IFlowDesignService {

    @Override
    public void batchCreateReference(List<Map<String, Object>> references) {
        // 空实现
    }

    @Override
    public void deleteReference(Object[] ids) {
        IFlowDesignService.super.deleteReference(ids);
    }

    @Override
    public List<Long> loadInstances(List<String> appIds) {
        return IFlowDesignService.super.loadInstances(appIds);
    }

    @Override
    public String genReferenceId() {
        return IFlowDesignService.super.genReferenceId();
    }
}
