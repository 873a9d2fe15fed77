/*
 * One condition row: a field name, a comparison type and a value, all kept as plain strings filled
 * from JSON.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * @Description 条件行
 */
public class FilterItem {
    private String fieldName;
    private String compareType;
    private String value;

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getValue() {
        return value;
    }
}
