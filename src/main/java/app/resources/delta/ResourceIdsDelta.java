/*
 * Groups two fixed int values, which javac inlines wherever they are referenced.
 */
package app.resources.delta;

public final class ResourceIdsDelta {

    public static final int firstResourceId = 2131296807;
    public static final int secondResourceId = 2131296948;
}
