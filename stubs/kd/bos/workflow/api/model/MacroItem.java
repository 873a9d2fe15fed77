// Stand-in for the workflow engine's macro item: one output of a node.
package kd.bos.workflow.api.model;

public class MacroItem {
    private final String number;
    private final String name;
    private final String dataType;

    public MacroItem(String number, String name, String dataType) {
        this.number = number;
        this.name = name;
        this.dataType = dataType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
