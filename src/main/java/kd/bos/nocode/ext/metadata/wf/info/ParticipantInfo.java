/*
 * Pairs the receiver entries with their validity flags; ParticipantHelper builds both from the
 * same split list, so item i describes person i.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.List;

/**
 * @Description 参与人：来源项与人员（用户id或变量）
 */
public class ParticipantInfo {
    private final List<ParticipantItem> sourceData;
    private final String[] person;

    public ParticipantInfo(List<ParticipantItem> sourceData, String[] person) {
        this.sourceData = sourceData;
        this.person = person;
    }

    public List<ParticipantItem> getSourceData() {
        return sourceData;
    }

    public String[] getPerson() {
        return person;
    }
}
