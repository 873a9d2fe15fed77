/*
 * A reference-bill field property whose public billEntityId names the referenced form.
 */
package kd.bos.nocode.property;

import kd.bos.entity.FieldProperty;

/**
 * @Description 关联表单字段
 */
public class NoCodeRefBillProp extends FieldProperty implements INoCodeRefBillProp {
    public String billEntityId;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }
}
