/*
 * Holds workflow constants: a pattern for ${…} references, and enums for query mode, new-bill mode
 * and query result.
 */
package kd.bos.nocode.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

public class WfConsts {

    /**
     * Matches "${", then one or more characters other than "}", then "}"; in "a ${x} ${proc.N1.y}"
     * it finds "${x}" and then "${proc.N1.y}".
     */
    public static final Pattern varPattern = Pattern.compile("\\$\\{[^}]+}");

    public enum QueryModeEnum {
        byfilter, byapi, byrefbill
    }

    public enum NewModeEnum {
        single, multi
    }

    public enum QueryResultEnum {
        found("查到数据"),
        notfound("未查到数据");

        private final String caption;

        QueryResultEnum(String caption) {
            this.caption = caption;
        }

        /**
         * Returns a new array of {value: constant name, caption} objects in declaration order.
         */
        public static JSONArray getItems() {
            JSONArray items = new JSONArray();
            for (QueryResultEnum e : values()) {
                items.add(new JSONObject().fluentPut("value", e.name()).fluentPut("caption", e.caption));
            }
            return items;
        }
    }
}
