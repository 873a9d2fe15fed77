/*
 * One assignment row: its calcId keys the row's errors, assignment names the target, and
 * expression is checked for blankness when the row is validated.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * @Description 赋值设置行
 */
public class SettingItem {
    private String calcId;
    private String assignment;
    private String expression;

    public String getCalcId() {
        return calcId;
    }

    public String getAssignment() {
        return assignment;
    }

    public String getExpression() {
        return expression;
    }
}
