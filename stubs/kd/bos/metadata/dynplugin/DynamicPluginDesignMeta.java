package kd.bos.metadata.dynplugin;

import java.util.Collections;

import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.dynplugin.DynamicPluginService;

/**
 * Stand-in of the platform's dynamic plug-in design metadata: its cache clear. A changed plug-in
 * definition clears the runtime entries of every form it is bound to (see DynamicPluginBindDesignMeta)
 * and the cached bind objects, which carry the definition's values.
 */
public class DynamicPluginDesignMeta {
    public static void clearCacheById(Object dynPluginId) {
        if (dynPluginId != null) {
            DataEntityCacheManager.removeEntity("bos_dynpluginbind");
            DynamicPluginBindDesignMeta.clearCacheInfos(ServiceFactory.getService(DynamicPluginService.class)
                    .getClearCacheInfosByDynPluginIds(Collections.singletonList(dynPluginId)));
        }
    }
}
