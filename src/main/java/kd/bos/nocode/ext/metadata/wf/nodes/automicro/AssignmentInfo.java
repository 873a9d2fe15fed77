/*
 * Describes an assignment target by its display caption, which error messages show.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

/**
 * @Description 赋值对象信息
 */
public class AssignmentInfo {
    private final String caption;

    public AssignmentInfo(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
