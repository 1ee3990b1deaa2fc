/*
 * Holds one static final int that callers read by name, without creating an instance.
 */
package app.resources.gamma;

public final class ResourceIdsGamma {

    public static final int resourceId = 2131886484;
}
