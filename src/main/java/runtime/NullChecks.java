/*
 * Both checks throw NullPointerException on a null value and return quietly otherwise. They differ
 * only in the wording of the message.
 */
package runtime;

/** Null checks that name what was null. */
public final class NullChecks {
    private NullChecks() {
    }

    public static void checkParameterNotNull(Object value, String parameterName) {
        if (value == null) {
            throw new NullPointerException("Parameter " + parameterName + " must not be null");
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
