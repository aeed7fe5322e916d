/*
 * Runs the ListBuilder flow against the mobile list metadata for formId. It keeps the inherited
 * "billlistap" wrapper key, since getListApKey is not overridden.
 */
package kd.bos.service.tips.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MobileListBuilder extends ListBuilder {

    private static Log log = LogFactory.getLog(MobileListBuilder.class);

    public MobileListBuilder() {
    }

    public MobileListBuilder(Map<Object, DynamicObject> tipsMap, String formId) {
        this.tipsMap = tipsMap;
        this.formId = formId;
    }

    @Override
    protected Map<String, Object> getListMeta() {
        return FormMetadataCache.getMobListMeta(formId);
    }
}
