/*
 * When updateModel is true, the assignment names a field of the flow's form; otherwise
 * customVarName becomes the caption of a new variable.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * @Description 运算设置行：更新模型字段，或赋值给新的对象
 */
public class CalcSettingItem extends SettingItem {
    private boolean updateModel;
    private String customVarName;

    public boolean isUpdateModel() {
        return updateModel;
    }

    public String getCustomVarName() {
        return customVarName;
    }
}
