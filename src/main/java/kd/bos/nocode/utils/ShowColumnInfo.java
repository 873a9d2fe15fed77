/*
 * One API input column with an id, a caption and an option map, filled by OpenApiUtil through
 * private-field binding.
 */
package kd.bos.nocode.utils;

import java.util.Map;

/**
 * @Description Api的参数列
 */
public class ShowColumnInfo {
    private String id;
    private String caption;
    private Map<String, Object> option;

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
