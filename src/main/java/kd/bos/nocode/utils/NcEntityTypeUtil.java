/*
 * Form and field-type helpers for the designer: they look up forms and fields through
 * PlatformData, recognize reference-bill types and build bracketed type captions.
 */
package kd.bos.nocode.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.PlatformData;

public class NcEntityTypeUtil {
    /**
     * Keys are lowercase; getDataTypeCaption lowercases the type before the lookup.
     */
    private static final Map<String, String> TYPE_CAPTIONS = new HashMap<>();

    static {
        TYPE_CAPTIONS.put("text", "文本");
        TYPE_CAPTIONS.put("number", "数字");
        TYPE_CAPTIONS.put("date", "日期");
        TYPE_CAPTIONS.put("user", "人员");
        TYPE_CAPTIONS.put("refbill", "关联表单");
        TYPE_CAPTIONS.put("querydataset", "多条记录");
    }

    public static boolean isFormExist(String formId) {
        return getMainEntityType(formId) != null;
    }

    public static BillEntityType getMainEntityType(String formId) {
        // A blank id returns null without asking PlatformData.
        return StringUtils.isBlank(formId) ? null : PlatformData.getForm(formId);
    }

    public static IDataEntityProperty findProperty(BillEntityType type, String fieldName) {
        // type must be non-null; the callers check the result of getMainEntityType first.
        return type.getProperties().get(fieldName);
    }

    public static String getDataType(IDataEntityProperty property) {
        return property.getType();
    }

    public static boolean isRefBill(String dataType) {
        // The comparison ignores case, and a null type gives false.
        return "refbill".equalsIgnoreCase(dataType);
    }

    public static boolean isMultiRefBill(String dataType, Map<String, Object> option) {
        // multi must be Boolean.TRUE itself; a string "true" does not count.
        return isRefBill(dataType) && option != null && Boolean.TRUE.equals(option.get("multi"));
    }

    public static String getDataTypeCaption(String dataType, Map<String, Object> option) {
        // String.valueOf turns a null type into "null", which has no caption, so unknown and null
        // types both return an empty string; "Number" returns the number caption in brackets.
        String caption = isMultiRefBill(dataType, option) ? "多选关联表单" : TYPE_CAPTIONS.get(String.valueOf(dataType).toLowerCase());
        return caption == null ? "" : "[" + caption + "]";
    }

    /**
     * A reference bill compares only with a reference to the same form.
     */
    public static boolean isTypeCanCompare2RefBill(String rightType, String leftType, Map<String, Object> rightOption, Map<String, Object> leftOption) {
        // Both options must be present and their billEntityId values equal; two missing ids count
        // as equal.
        return isRefBill(rightType) && rightOption != null && leftOption != null
                && Objects.equals(rightOption.get("billEntityId"), leftOption.get("billEntityId"));
    }
}
