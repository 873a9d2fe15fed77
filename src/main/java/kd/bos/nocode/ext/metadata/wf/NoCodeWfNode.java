/*
 * The base workflow node, holding only the id and name read from the flow JSON.
 */
package kd.bos.nocode.ext.metadata.wf;

/**
 * @Description 流程节点
 */
public class NoCodeWfNode {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
