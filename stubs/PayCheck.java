/**
 * Stand-in for the billing service, which is not available. It always answers "not paid".
 * Only a test may set {@link #paid}; nothing in the game code does.
 */
public final class PayCheck {
    /** Answer of check(); false = unpaid. Set only by tests. */
    public static boolean paid = false;

    public static boolean check(String item) {
        return paid;
    }
}
