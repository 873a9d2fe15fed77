/*
 * Marks whether one receiver entry resolves to an existing user or variable.
 */
package kd.bos.nocode.ext.metadata.wf.info;

public class ParticipantItem {
    private final boolean valid;

    public ParticipantItem(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
