package bridge;

/**
 * Texty programu. Parametre %1, %2, ... sa nahradia argumentmi v poradí.
 */
public class Nat {
    public static String x(String text, Object... args) {
        // Od posledného, aby %1 nenahradilo začiatok %10.
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }

    public static String nox(String text) {
        return text;
    }
}
