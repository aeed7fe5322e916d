package kd.bos.service.kingflow;

import kd.bos.kflow.api.IFlowService;

/**
 * 伪实现，全部使用 IFlowService 的默认方法.
 */
public class KFlowEmptyImpl implements IFlowService {

}
