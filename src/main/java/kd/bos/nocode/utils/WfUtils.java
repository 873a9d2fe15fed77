package kd.bos.nocode.utils;

public class WfUtils {

    /**
     * ${proc.M.x} -> ${proc.M.x.id}: the id of the referenced record, off which its fields hang.
     */
    public static String appendId(String var) {
        // var must end with '}'. "${proc.N1.bill}" gives "${proc.N1.bill.id}", and an empty string
        // throws.
        return var.substring(0, var.length() - 1) + ".id}";
    }
}
