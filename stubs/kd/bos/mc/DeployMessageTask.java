package kd.bos.mc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.DeployPackageType;
import kd.bos.service.upgrade.DeployPublisher;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * Stand-in of the MC (management console) side of an online deploy: MC publishes the deploy
 * messages through the module's DeployPublisher. Run by the host as a task:
 * <pre>
 * task kd.bos.mc.DeployMessageTask {"op":"dm","taskid":"11","ver":"1.0.1","dmurl":"http://..."}
 * task kd.bos.mc.DeployMessageTask {"op":"before"|"after","taskid":"12","ver":"1.0.1","pkname":"p","isv":"i"}
 * task kd.bos.mc.DeployMessageTask {"op":"rebuild","taskid":"13","ver":"1.0.1","pkname":"p","isv":"i"}
 * </pre>
 * "taskid" may be left out (a new id is taken); the answer names the task id. "before" creates the
 * deploy package tables that "after" and "rebuild" write to; those three need "pkname" and "isv",
 * which the package's result row (T_BAS_DEPLOYPACKAGE) requires.
 */
public class DeployMessageTask {

    public Map<String, Object> execute(RequestContext rc, Map<String, Object> map) {
        long taskId = map.get("taskid") == null ? DB.genGlobalLongId() : Long.parseLong(String.valueOf(map.get("taskid")));
        String ver = (String) map.get("ver");
        String op = String.valueOf(map.get("op"));
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("taskid", taskId);
        switch (op) {
            case "dm":
                DeployParam param = new DeployParam(taskId, ver, (String) map.get("dmurl"));
                param.setAppIds((String) map.get("appids"));
                param.setCategory(map.get("category") == null ? 0 : Integer.parseInt(String.valueOf(map.get("category"))));
                param.setBigTablePack(Boolean.parseBoolean(String.valueOf(map.get("bigtablepack"))));
                param.setAppGroup((String) map.get("appgroup"));
                DeployPublisher.sendMessage(param);
                ret.put("queue", DeployPublisher.DEPLOY_QUEUE);
                break;
            case "before":
            case "after":
                DeployPackageParam dp = new DeployPackageParam(taskId, ver, (String) map.get("isv"), (String) map.get("pkname"));
                dp.setType(("before".equals(op) ? DeployPackageType.Before : DeployPackageType.After).getValue());
                dp.setAppGroup((String) map.get("appgroup"));
                dp.setAllAppGray(Boolean.parseBoolean(String.valueOf(map.get("allappgray"))));
                DeployPublisher.sendDeployPackageMessage(dp);
                ret.put("queue", DeployPublisher.REBUILD_QUEUE);
                break;
            case "rebuild":
                Map<String, Object> message = new HashMap<>(map);
                message.remove("op");
                message.put("pkName", message.remove("pkname"));
                message.put("taskId", taskId);
                message.put("type", DeployPackageType.After.getValue());
                DeployPublisher.sendRebuildMessage(message);
                ret.put("queue", DeployPublisher.REBUILD_QUEUE);
                break;
            default:
                throw new IllegalArgumentException("unknown op " + op + " (dm, before, after, rebuild)");
        }
        return ret;
    }
}
