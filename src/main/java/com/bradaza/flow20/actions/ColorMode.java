package com.bradaza.flow20.actions;

/**
 * How each centre pattern is drawn: 0 tinted with the pattern colour, 1 in its own colours. The
 * patterns center_0 to center_256 take four shapes in turn, and every fourth one has colours of
 * its own.
 */
public class ColorMode {
    public static final int[] modes = new int[257];

    static {
        for (int i = 0; i < modes.length; i++) {
            // E.g. center_3, center_7 and center_255 get 1; center_4 gets 0.
            modes[i] = i % 4 == 3 ? 1 : 0;
        }
    }
}
