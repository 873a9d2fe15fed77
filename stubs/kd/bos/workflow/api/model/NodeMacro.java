// Stand-in for the workflow engine's node macro: the macro number of a node and its outputs.
package kd.bos.workflow.api.model;

import java.util.List;

public class NodeMacro {
    private final String number;
    private final List<MacroItem> items;

    public NodeMacro(String number, List<MacroItem> items) {
        this.number = number;
        this.items = items;
    }

    public String getNumber() {
        return number;
    }

    public List<MacroItem> getItems() {
        return items;
    }
}
