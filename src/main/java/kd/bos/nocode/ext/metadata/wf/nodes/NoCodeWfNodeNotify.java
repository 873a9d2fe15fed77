/*
 * A notify node holding a receiver and message content as strings.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;

/**
 * @Description 通知节点
 */
public class NoCodeWfNodeNotify extends NoCodeWfNode {
    private String receiver;
    private String content;

    public String getReceiver() {
        return receiver;
    }

    /**
     * Excluded from deserialization, so parsing does not pass JSON through this setter; when
     * called, it replaces receiver with the JSON text of the given info.
     */
    @JSONField(deserialize = false)
    public void setReceiver(ParticipantInfo receiver) {
        this.receiver = JSON.toJSONString(receiver);
    }

    public String getContent() {
        return content;
    }
}
