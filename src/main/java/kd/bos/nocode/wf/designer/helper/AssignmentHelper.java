/*
 * Resolves the target of an assignment row to an AssignmentInfo caption, or to null when the
 * target field cannot be found; AbstractWfModelSync reports a null info from its
 * getAssignmentFieldInfo as a missing assignment target.
 */
package kd.bos.nocode.wf.designer.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;

public class AssignmentHelper {

    /**
     * A row that updates the model assigns a field of the flow's form; any other row creates a new object.
     */
    public static AssignmentInfo getAssignmentFieldInfoByCalc(CalcSettingItem setting, NoCodeWfMetaData ncMetaData) {
        if (!setting.isUpdateModel()) {
            // A custom variable needs no field lookup, so this branch never returns null, even
            // when customVarName is null.
            return new AssignmentInfo(setting.getCustomVarName());
        }
        return getFieldInfo(ncMetaData.getFormId(), setting.getAssignment());
    }

    public static AssignmentInfo getAssignmentFieldInfoByNewBill(NoCodeWfNodeNewBill node, NewSettingItem setting) {
        return getFieldInfo(node.getFormId(), setting.getAssignment());
    }

    /**
     * Returns null when formId is blank, the form is unknown or the form has no property named
     * fieldName; otherwise returns the property's display name.
     */
    private static AssignmentInfo getFieldInfo(String formId, String fieldName) {
        BillEntityType type = NcEntityTypeUtil.getMainEntityType(formId);
        IDataEntityProperty property = type == null ? null : NcEntityTypeUtil.findProperty(type, fieldName);
        return property == null ? null : new AssignmentInfo(property.getDisplayName());
    }
}
