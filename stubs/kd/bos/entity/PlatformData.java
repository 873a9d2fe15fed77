// Stand-in for the platform's metadata and user services: forms, open APIs and users read from one JSON file.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.nocode.property.NoCodeRefBillProp;

public class PlatformData {
    private static JSONObject data = new JSONObject();

    public static void load(String path) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static BillEntityType getForm(String id) {
        JSONObject form = find("forms", id);
        if (form == null) {
            return null;
        }
        BillEntityType type = form.toJavaObject(BillEntityType.class);
        for (Object f : form.getJSONArray("fields")) {
            JSONObject field = (JSONObject) f;
            type.getProperties().put(field.getString("name"),
                    field.toJavaObject("refbill".equals(field.getString("type")) ? NoCodeRefBillProp.class : FieldProperty.class));
        }
        return type;
    }

    public static JSONObject getApi(String id) {
        return find("apis", id);
    }

    public static boolean isUser(String id) {
        return find("users", id) != null;
    }

    private static JSONObject find(String kind, String id) {
        JSONArray list = data.getJSONArray(kind);
        return list == null ? null : list.stream().map(JSONObject.class::cast)
                .filter(o -> o.getString("id").equals(id)).findFirst().orElse(null);
    }
}
