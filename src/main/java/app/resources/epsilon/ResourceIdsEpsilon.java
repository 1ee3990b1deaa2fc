/*
 * Supplies one constant int; changing it means recompiling the code that reads it.
 */
package app.resources.epsilon;

public final class ResourceIdsEpsilon {

    public static final int resourceId = 2131886185;
}
