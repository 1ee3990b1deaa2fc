/*
 * Publishes one int value as a compile-time constant for other code to read.
 */
package app.resources.alpha;

public final class ResourceIdsAlpha {

    public static final int resourceId = 2131886461;
}
