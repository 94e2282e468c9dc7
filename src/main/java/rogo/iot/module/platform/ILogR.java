/*
 * Prints debug lines to standard output only after setEnablePrint(true), and error lines to
 * standard error always, also printing the stack trace of any Throwable argument. Both join their
 * arguments through join.
 */
package rogo.iot.module.platform;

/**
 * Debug and error log: the arguments are joined with spaces, the first one being the tag.
 */
public final class ILogR {
    /**
     * Volatile, so a switch made on one thread is seen by logging threads without locking.
     */
    private static volatile boolean enablePrint = false;

    private ILogR() {
    }

    public static void setEnablePrint(boolean enable) {
        enablePrint = enable;
    }

    public static void D(Object... args) {
        if (enablePrint) {
            System.out.println(join(args));
        }
    }

    public static void E(Object... args) {
        System.err.println(join(args));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                ((Throwable) arg).printStackTrace();
            }
        }
    }

    private static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (sb.length() > 0) sb.append(' ');
                // int and Object arrays are printed by content rather than identity; for example,
                // D("T", new int[]{1, 2}) prints "T [1, 2]". Other array types fall through to
                // String.valueOf.
                sb.append(arg instanceof int[] ? java.util.Arrays.toString((int[]) arg)
                        : arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : String.valueOf(arg));
            }
        }
        return sb.toString();
    }
}
