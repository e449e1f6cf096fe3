/*
 * The flag starts false, the default for a boolean field.
 */
package runtime;

/** A mutable flag shared by the listeners of one method call; set once it has been answered. */
public final class BooleanFlag {
    public boolean answered;
}
