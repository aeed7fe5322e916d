package kd.bos.metadata.dynplugin;

import java.util.Collections;

import kd.bos.service.ServiceFactory;
import kd.bos.service.dynplugin.DynamicPluginService;

/**
 * Stand-in of the platform's dynamic plug-in design metadata: its cache clear. A changed plug-in
 * definition clears the runtime entries of every form it is bound to (see DynamicPluginBindDesignMeta).
 */
public class DynamicPluginDesignMeta {
    public static void clearCacheById(Object dynPluginId) {
        if (dynPluginId != null) {
            DynamicPluginBindDesignMeta.clearCacheInfos(ServiceFactory.getService(DynamicPluginService.class)
                    .getClearCacheInfosByDynPluginIds(Collections.singletonList(dynPluginId)));
        }
    }
}
