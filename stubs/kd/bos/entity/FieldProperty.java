// Stand-in for the platform's field property, read from the platform data file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProperty implements IDataEntityProperty {
    public String name;
    public String displayName;
    public String type;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }
}
