/*
 * Reports whether a form id's cached config has model type nocodebill, ignoring case; an id
 * without cached config gives false.
 */
package kd.bos.service.metadata;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

public class NoCodeMetadataServiceImpl implements NoCodeMetadataService {

    public static final String NOCODEBILL = "nocodebill";

    @Override
    public boolean isNoCodeBill(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (formConfig != null) {
            return NOCODEBILL.equalsIgnoreCase(formConfig.getModelType());
        }
        return false;
    }
}
