// Stand-in for the platform's form main entity: the form's app, whether it is published to other apps, and its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType {
    public String appId;
    public boolean published;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public String getAppId() {
        return appId;
    }

    public boolean isPublished() {
        return published;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
