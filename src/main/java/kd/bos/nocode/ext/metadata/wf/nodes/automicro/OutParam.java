/*
 * One output parameter: number, name, data type, and an option map that starts empty when the JSON
 * omits it.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 节点输出参数
 */
public class OutParam {
    private String number;
    private String name;
    private String dataType;
    private Map<String, Object> option = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
