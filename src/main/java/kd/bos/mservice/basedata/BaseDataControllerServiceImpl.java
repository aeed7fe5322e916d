/*
 * Builds an AddFuzzySearchEvent for an entity and lets each basedata controller plugin configured
 * on that entity add its fuzzy-search fields to it. A blank entity number, or metadata that is not
 * a BasedataEntityType, returns the new event untouched.
 */
package kd.bos.mservice.basedata;

import java.util.List;

import kd.bos.base.BaseDataControllerService;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.AddFuzzySearchEvent;

/**
 * Implementation of <code>BaseDataControllerService</code>.
 */
public class BaseDataControllerServiceImpl implements BaseDataControllerService {

    @Override
    public AddFuzzySearchEvent addFuzzySearchField(String entityNumber) {

        AddFuzzySearchEvent addFuzzySearchEvent = new AddFuzzySearchEvent();

        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dataEntityType instanceof BasedataEntityType) {
                List<IBasedataController> controllers =
                        BasedataHelper.createPlugin(((BasedataEntityType) dataEntityType).getBasedataControllersProp());
                for (IBasedataController controller : controllers) {
                    // All controllers write into the same event in the order createPlugin returns
                    // them, so a later controller sees whatever earlier ones added.
                    controller.addFuzzySearchField(addFuzzySearchEvent);
                }
            }
        }

        return addFuzzySearchEvent;
    }
}
