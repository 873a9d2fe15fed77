/*
 * Exposes the id of the form that a reference field points to.
 */
package kd.bos.nocode.property;

public interface INoCodeRefBillProp {

    String getBillEntityId();
}
