/*
 * Splits the metas to rebuild into at most SERVICE_MAXNODES task groups. Metas without a parent
 * come first, followed by the children, grouped by parent id in the order each parent id is first
 * met. Each group gets the deployment's task id, version and app group, plus its own pre-generated
 * dispatch task id.
 */
package kd.bos.service.upgrade.after;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.service.upgrade.DeployPackageParam;

class RebuildStrategy {

    protected static List<BuildTaskGroup> getTaskGroup(List<BuildFormDesignMeta> metas, DeployPackageParam dpParam){
        List<BuildTaskGroup> taskGroupList = new ArrayList<>(10);

        // Null or empty input yields an empty group list, and no ids are generated.
        if(metas == null || metas.isEmpty()){
            return taskGroupList;
        }

        Map<String, List<BuildFormDesignMeta>> grpMetas = new LinkedHashMap<>(16);
        List<BuildFormDesignMeta> rootList = new ArrayList<>(10);
        metas.forEach(meta -> {
            String parentId = meta.getParentId();
            if(StringUtils.isBlank(parentId)){
                rootList.add(meta);
            }else{
                List<BuildFormDesignMeta> children = grpMetas.get(parentId);
                if (children == null) {
                    children = new ArrayList<>(10);
                }
                children.add(meta);
                grpMetas.put(parentId, children);
            }
        });

        for (Map.Entry<String, List<BuildFormDesignMeta>> entry : grpMetas.entrySet()) {
            if(entry.getValue() != null){
                rootList.addAll(entry.getValue());
            }
        }

        int total = rootList.size();
        // batchSize is total divided by SERVICE_MAXNODES, rounded up. For example, 10 metas and 4
        // nodes give 2 remainder 2, so 3, and batches [0,3), [3,6), [6,9), [9,10). Rounding up
        // keeps the group count at or below SERVICE_MAXNODES, so idIdx stays inside
        // dispatchTaskIds.
        int batchSize = total/ DePaUtil.SERVICE_MAXNODES;
        int remainder = total%DePaUtil.SERVICE_MAXNODES;
        batchSize = remainder == 0 ? batchSize : batchSize + 1;

        long[] dispatchTaskIds = DB.genGlobalLongIds(DePaUtil.SERVICE_MAXNODES);
        for (int i = 0, idIdx = 0; i < total; i+=batchSize) {
            int startIndex = i ;
            int endIndex = i + batchSize ;
            if(endIndex > rootList.size()){
                endIndex = rootList.size();
            }

            // The batch is cut from rootList, so roots are dispatched before their children.
            BuildTaskGroup taskGroup = new BuildTaskGroup(rootList.subList(startIndex, endIndex));
            taskGroup.setTaskId(dpParam.getTaskId());
            taskGroup.setVer(dpParam.getVer());
            taskGroup.setAppGroup(dpParam.getAppGroup());
            taskGroup.setDispatchTaskId(dispatchTaskIds[idIdx]);
            taskGroupList.add(taskGroup);
            idIdx++;
        }

        return taskGroupList;
    }

}
