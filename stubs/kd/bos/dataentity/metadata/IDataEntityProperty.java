// Stand-in for the platform's data-entity property: a field of a form.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getDisplayName();

    String getType();
}
