/*
 * Exposes a single fixed int; javac copies it into the code compiled against it.
 */
package app.resources.beta;

public final class ResourceIdsBeta {

    public static final int resourceId = 2131230901;
}
