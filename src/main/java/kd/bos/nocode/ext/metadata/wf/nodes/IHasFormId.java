/*
 * Nodes that act on a form expose that form's id here.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

public interface IHasFormId {

    String getTargetFormId();
}
