/*
 * Builds a ParticipantInfo from a notify node's receiver text and checks each entry.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.PlatformData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;

public class ParticipantHelper {

    /**
     * The receiver is a comma-separated list of user ids and ${…} variables; each is valid while the user or
     * the variable exists.
     */
    public static ParticipantInfo getParticipantInfo(NoCodeWfNodeNotify node, String receiver, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        // " , u1, ,${proc.N1.assignee}" becomes ["u1", "${proc.N1.assignee}"]: the pieces are
        // trimmed and blank ones dropped, and a blank receiver gives an empty array.
        String[] person = StringUtils.isBlank(receiver) ? new String[0]
                : Arrays.stream(receiver.split(",")).map(String::trim).filter(StringUtils::isNotBlank).toArray(String[]::new);
        // Entries starting with "${" are looked up among the other nodes' variables in ctx; any
        // other entry must be an existing user id. The items keep the order of person.
        List<ParticipantItem> sourceData = Arrays.stream(person)
                .map(p -> new ParticipantItem(p.startsWith("${")
                        ? VariableHelper.findVariable(node.getId(), p, ctx.getVariables(), ncMetaData, ctx) != null
                        : PlatformData.isUser(p)))
                .collect(Collectors.toList());
        return new ParticipantInfo(sourceData, person);
    }
}
