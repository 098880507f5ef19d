// Stand-in for Minecraft 1.20.1's Util.
package net.minecraft;

public class Util {
    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }
}
