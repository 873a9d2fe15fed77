/*
 * Reads API definitions through PlatformData: whether one exists, its input parameter list parsed
 * from "inParams", and its form id.
 */
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;

import kd.bos.entity.PlatformData;

public class OpenApiUtil {

    public static boolean isApiExist(String apiId) {
        return PlatformData.getApi(apiId) != null;
    }

    public static List<ShowColumnInfo> getOpenApiInParams(String apiId, boolean withSystem) {
        JSONObject api = PlatformData.getApi(apiId);
        // A missing API gives null, not an empty list.
        return api == null ? null : JSON.parseObject(api.getString("inParams"),
                new TypeReference<List<ShowColumnInfo>>() {}, Feature.SupportNonPublicField);
    }

    /**
     * Returns null when the API is missing or has no formId.
     */
    public static String getFormIdByApiId(String apiId) {
        JSONObject api = PlatformData.getApi(apiId);
        return api == null ? null : api.getString("formId");
    }
}
