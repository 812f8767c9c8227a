package com.zendeno.core.util;

import java.awt.Color;

/**
 * Picks the color variant of the current theme: the dark variant when the system property
 * zendeno.theme is "dark", otherwise the light one.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static Color select(Color light, Color dark) {
        // The property is read on every call; when it is unset, the light variant is used.
        return "dark".equals(System.getProperty("zendeno.theme")) ? dark : light;
    }
}
