/*
 * A positioned label tied to a NodeKind, with optional overrides for text, color and dashed
 * stroke. Each override falls back to the kind's own label, color or stroke when unset. Agent
 * labels come through readCustom, which turns the tick position into milliseconds and unpacks
 * style settings embedded in the text. Persisted labels go through readFields and writeFields.
 * Labels sort by position, and equality covers kind, position and text but not color or dashed.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyledLabel implements CustomSerializable, Comparable {
    static final Color PURPLE = new Color(128, 0, 128);
    static final Color TEAL = new Color(0, 128, 128);
    static final Color RED = new Color(255, 0, 0);
    static final Color BRIGHT_RED = new Color(255, 0, 0);
    static final Color LIGHT_BLUE = new Color(64, 64, 255);
    static final Color BLUE = new Color(51, 102, 255);
    static final Color ORANGE = new Color(255, 102, 0);
    static final Color MAROON = new Color(128, 0, 0);
    static final Color DARK_PURPLE = new Color(64, 0, 128);
    static final Color GRAY = new Color(90, 90, 90);
    static final Color LIME = new Color(153, 204, 0);
    static final Color GREEN = new Color(0, 128, 0);
    static final Color ROSE = new Color(160, 70, 100);
    public static final BasicStroke DASHED_STROKE = new BasicStroke(2.0F, 0, 0, 10.0F, new float[]{2.0F, 2.0F}, 0.0F);
    public static final BasicStroke SOLID_STROKE = new BasicStroke(2.0F);
    // Label text of the form "{#<hex color or none>,<style>,}<text>"
    private static final Pattern LABEL_PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");
    private NodeKind kind;
    private int position;
    private String text;
    private Color color;
    /**
     * Null means no override; only TRUE switches getStroke to DASHED_STROKE.
     */
    private Boolean dashed;

    public StyledLabel(NodeKind kind, int position, String text) {
        this.kind = kind;
        this.position = position;
        this.text = text;
    }

    public StyledLabel(NodeKind kind, int position) {
        this(kind, position, null);
    }

    public StyledLabel() {
    }

    public NodeKind getKind() {
        return this.kind;
    }

    public int getPosition() {
        return this.position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        if (this.text != null) {
            return this.text;
        }

        return this.kind.getLabel();
    }

    public Color getColor() {
        return this.color != null ? this.color : this.kind.getColor();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean hasColor() {
        return this.color != null;
    }

    public BasicStroke getStroke() {
        return (this.dashed != null) && (this.dashed.booleanValue()) ? DASHED_STROKE : this.kind.getStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    public boolean isDashed() {
        // True whenever getStroke returns the DASHED_STROKE instance itself, whether chosen by the
        // flag or by the kind.
        return getStroke() == DASHED_STROKE;
    }

    public String toString() {
        return getText();
    }

    public int comparePosition(StyledLabel that) {
        // Ascending by position, e.g. 120 against 300 gives -180.
        return this.position - that.position;
    }

    public boolean equals(Object o) {
        if ((o == null) || (!(o instanceof StyledLabel))) {
            return false;
        }

        StyledLabel that = (StyledLabel) o;

        return (this.kind == that.kind) && (this.position == that.position) && (this.text == null ? that.text == null : this.text.equals(that.text));
    }

    public int hashCode() {
        // Uses kind and position only, which labels equal under equals always share.
        return this.kind.hashCode() ^ this.position;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        // Agent labels are always of kind API; the position arrives in ticks, so 25000 becomes 2
        // ms.
        this.kind = NodeKind.API;
        this.position = ((int) (in.readLong() / Labeled.TICKS_PER_MS));
        this.text = in.readUTF();
        parsePattern();
    }

    private void parsePattern() {
        // For text "{#ff0000,dashed,}Peak" this sets color to red, dashed to TRUE and text to
        // "Peak"; text that doesn't match keeps its value with no overrides.
        Matcher m = LABEL_PATTERN.matcher(this.text);

        if (!m.matches()) {
            return;
        }

        String colorString = m.group(1);
        // Any style word other than dashed yields FALSE.
        this.dashed = Boolean.valueOf(m.group(2).equals("dashed"));
        this.text = m.group(3);

        if (colorString.equals("none")) {
            return;
        }

        try {
            // The color string is parsed as hex RGB. On a parse error the stack trace is printed
            // and color stays null, so getColor uses the kind's color, while the text and dashed
            // flag set above are kept.
            this.color = new Color(Integer.parseInt(colorString, 16));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFields(DataInput in, int version) throws IOException {
        this.kind = NodeKind.fromId(in.readInt());
        this.position = in.readInt();
        this.text = in.readUTF();

        // writeFields stores a missing text as an empty string, so an empty string reads back as
        // null and getText uses the kind's label.
        if (this.text.length() == 0) {
            this.text = null;
        }

        // Color and dashed appear only from version 18; writeFields always writes them, so its
        // output must be read with version 18 or later.
        if (version >= 18) {
            if (in.readBoolean()) {
                // Only the low 24 RGB bits are kept, giving an opaque color.
                this.color = new Color(in.readInt() & 0xFFFFFF);
            }
            if (in.readBoolean()) {
                this.dashed = Boolean.valueOf(in.readBoolean());
            }
        }
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(this.kind.getId());
        out.writeInt(this.position);
        out.writeUTF(this.text == null ? "" : this.text);
        out.writeBoolean(this.color != null);
        if (this.color != null) {
            out.writeInt(this.color.getRGB() & 0xFFFFFF);
        }

        out.writeBoolean(this.dashed != null);
        if (this.dashed != null)
            out.writeBoolean(this.dashed.booleanValue());
    }

    public int compareTo(Object o) {
        return comparePosition((StyledLabel) o);
    }
}
