import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Root of the canvas chain, and the shared static helpers: fixed point with 10 fractional bits
 * (1024 = 1.0, long intermediates) and one random source.
 */
public abstract class BitHelper extends Canvas {

    private static final Random RANDOM = new Random();

    public static int mul(int a, int b) {
        // The long product keeps a*b from overflowing before the shift: mul(1536, 2048) = 3072,
        // that is 1.5 * 2.0 = 3.0.
        return (int) (((long) a * b) >> 10);
    }

    public static int mulFixed(int a, int b) {
        return mul(a, b);
    }

    public static int div(int a, int b) {
        // div(3072, 2048) = 1536. A b of 0 throws ArithmeticException.
        return (int) (((long) a << 10) / b);
    }

    public static int divFixed(int a, int b) {
        return div(a, b);
    }

    public static int fromFixed(int v) {
        // The arithmetic shift rounds toward negative infinity, so -512 gives -1.
        return v >> 10;
    }

    public static int toInt(int v) {
        return fromFixed(v);
    }

    /** A uniform int in [0, n). */
    public static int random(int n) {
        // The unsigned shift makes the value non-negative; n must be positive.
        return (RANDOM.nextInt() >>> 1) % n;
    }

    public static int randomBelow(int n) {
        return random(n);
    }
}
