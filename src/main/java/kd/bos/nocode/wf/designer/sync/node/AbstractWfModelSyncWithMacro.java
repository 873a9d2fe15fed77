/*
 * Serves as the base for syncing workflow nodes whose process variables are macros built from a
 * node's out-params. hasVar depends entirely on getMacroByNode, which gives a macro only for
 * NoCodeWfNodeAutoMicroSrv nodes and null for any other, so a subclass that overrides
 * getMacroByNode also changes hasVar. The expend methods all end in expendChildrenToMultiRefBill,
 * which fills a variable's option map with the referenced form's fields as child variables. It
 * leaves the option untouched when the form id resolves to nothing.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * @Description 以宏（${proc.<节点>.<输出>}）提供变量的节点
 */
public abstract class AbstractWfModelSyncWithMacro<T extends NoCodeWfNode> extends AbstractWfModelSync<T> {

    protected final NoCodeWfMetaData oldNcMetaData;

    public AbstractWfModelSyncWithMacro(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData);
        this.oldNcMetaData = oldNcMetaData;
    }

    @Override
    protected boolean hasVar(T node) {
        return getMacroByNode(node) != null;
    }

    /**
     * The macro of a node with out-params: its number is the node id, its items are the out-params.
     */
    protected NodeMacro getMacroByNode(T node) {
        // A null result means the node offers no variables at all.
        if (!(node instanceof NoCodeWfNodeAutoMicroSrv)) {
            return null;
        }
        // One item per out-param, in list order; items with a blank number are kept here, and
        // isEmptyMacroItem is the test for spotting them.
        List<MacroItem> items = ((NoCodeWfNodeAutoMicroSrv) node).getOutParams().stream()
                .map(p -> new MacroItem(p.getNumber(), p.getName(), p.getDataType()))
                .collect(Collectors.toList());
        return new NodeMacro(node.getId(), items);
    }

    protected boolean isEmptyMacroItem(MacroItem item) {
        // An item whose number is null, empty or only whitespace counts as empty; its name and
        // data type are not looked at.
        return StringUtils.isBlank(item.getNumber());
    }

    /**
     * Puts the fields of the form as child variables under value, e.g. ${proc.M.x.id} -> ${proc.M.x.id.name}.
     */
    protected void expendChildrenToMultiRefBill(Map<String, Object> option, String formId, String value, boolean multi) {
        BillEntityType type = NcEntityTypeUtil.getMainEntityType(formId);
        // Unknown form: return without touching option, so no billEntityId, multi or children keys
        // are set.
        if (type == null) {
            return;
        }
        // Cuts the last character, the closing brace, so that field names can be appended:
        // ${proc.c.m.id} loses its brace, and field name then gives the child ${proc.c.m.id.name};
        // an empty value makes substring throw.
        String prefix = value.substring(0, value.length() - 1);
        JSONArray children = new JSONArray();
        for (IDataEntityProperty property : type.getProperties().values()) {
            Map<String, Object> childOption = new HashMap<>();
            if (property instanceof INoCodeRefBillProp) {
                // Reference fields carry their target form in the child option, so the caption
                // lookup below can see which form the child points to.
                childOption.put("billEntityId", ((INoCodeRefBillProp) property).getBillEntityId());
            }
            String dataType = NcEntityTypeUtil.getDataType(property);
            // The caption is the type caption followed by the display name, as in [数字]甲; addVar
            // puts the child into children with value prefix + "." + field name + "}".
            addVar(NcEntityTypeUtil.getDataTypeCaption(dataType, childOption) + property.getDisplayName(),
                    prefix + "." + property.getName() + "}", dataType, childOption, children, null);
        }
        // The option keys are written only after all children are built, with billEntityId set to
        // formId and multi as passed.
        option.put("billEntityId", formId);
        option.put("multi", multi);
        option.put("children", children);
    }

    protected void expendChildrenToSimpleRefBill(Map<String, Object> option, String formId, String value, boolean multi) {
        // Same expansion as the multi case; single or multiple is carried only by the multi flag.
        expendChildrenToMultiRefBill(option, formId, value, multi);
    }

    /**
     * What the API returns are records of its form.
     */
    protected void expendChildrenToMultiByApi(Map<String, Object> option, String apiId, String formId, String value, boolean multi) {
        // Expands the children from formId's fields exactly as for a referenced form.
        expendChildrenToMultiRefBill(option, formId, value, multi);
    }
}
