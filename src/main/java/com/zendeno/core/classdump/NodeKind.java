/*
 * Marker kinds, each pairing a numeric id with a label, color and stroke. fromId maps a stored id
 * back to its kind.
 */
package com.zendeno.core.classdump;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Kinds of markers with their default label, color and stroke.
 */
public enum NodeKind {
    API(1, "API", StyledLabel.BLUE, StyledLabel.SOLID_STROKE);

    private final int id;
    private final String label;
    private final Color color;
    private final BasicStroke stroke;

    NodeKind(int id, String label, Color color, BasicStroke stroke) {
        this.id = id;
        this.label = label;
        this.color = color;
        this.stroke = stroke;
    }

    /**
     * An unknown id gives API.
     */
    public static NodeKind fromId(int id) {
        // Scans values() in order and returns the first kind whose id matches. Any id that matches
        // no kind, such as 7, falls back to API.
        for (NodeKind kind : values()) {
            if (kind.id == id) {
                return kind;
            }
        }
        return API;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    public BasicStroke getStroke() {
        return stroke;
    }
}
