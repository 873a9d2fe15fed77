/*
 * A judge node holding a list of condition rows.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;

/**
 * @Description 判断节点
 */
public class NoCodeWfNodeJudge extends NoCodeWfNode {
    /**
     * Starts as an empty list, so a flow JSON without "filter" leaves it empty rather than null.
     */
    private List<FilterItem> filter = new ArrayList<>();

    public List<FilterItem> getFilter() {
        return filter;
    }
}
