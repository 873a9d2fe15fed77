// Stand-in for the workflow designer (the host program, not rebuilt): reads a flow file and the platform's data,
// fires the metadata sync event at the start and prints each node's variables and errors.
package kd.bos.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.entity.PlatformData;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.sync.WfModelSyncPlugin;

public class WfDesigner {

    public static void main(String[] args) throws IOException {
        PlatformData.load(args.length > 1 ? args[1] : "example/platform.json");
        String file = args.length > 0 ? args[0] : "example/flow.json";
        JSONObject flow = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField);
        WfDesignerMetaSyncEvent evt = new WfDesignerMetaSyncEvent(flow.getString("appId"), flow.getString("metadata"),
                flow.getString("oldMetadata"), flow.getJSONObject("variables"));
        new WfModelSyncPlugin().metaSync(evt);
        JSONObject out = new JSONObject(true);
        out.put("variables", evt.getVariables());
        out.put("errors", evt.getErrors());
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect));
    }
}
