package kd.bos.nocode.utils;

import java.util.Objects;

import kd.bos.entity.BillEntityType;

public class NoCodePermHelper {

    /**
     * An app may use its own forms and the forms that other apps publish; a missing form is not refused here.
     */
    public static boolean checkPublishEnt(String appId, String formId) {
        BillEntityType form = NcEntityTypeUtil.getMainEntityType(formId);
        // A null appId matches only a form whose app id is also null.
        return form == null || Objects.equals(appId, form.getAppId()) || form.isPublished();
    }
}
