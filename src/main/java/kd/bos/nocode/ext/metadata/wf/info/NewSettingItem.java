package kd.bos.nocode.ext.metadata.wf.info;

/**
 * @Description 新建单据赋值行
 */
public class NewSettingItem extends SettingItem {
}
