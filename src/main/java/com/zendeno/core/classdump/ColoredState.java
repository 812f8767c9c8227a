/*
 * Color constants shared by states that report a display color through getColor. WHITE is fixed,
 * and each other color is chosen by ThemeColors.select from two candidate values.
 */
package com.zendeno.core.classdump;

import com.zendeno.core.util.ThemeColors;

import java.awt.Color;

public abstract interface ColoredState {
    static final Color WHITE = new Color(255, 255, 255);
    static final Color GRAY = ThemeColors.select(new Color(128, 128, 128), new Color(0, 0, 0));
    static final Color GREEN = ThemeColors.select(new Color(0, 196, 0), new Color(255, 255, 0));
    static final Color RED = ThemeColors.select(new Color(255, 0, 0), new Color(255, 0, 0));
    static final Color ORANGE = ThemeColors.select(new Color(255, 196, 0), new Color(0, 0, 255));
    static final Color CYAN = ThemeColors.select(new Color(128, 255, 255), new Color(204, 255, 255));

    public abstract Color getColor();
}
