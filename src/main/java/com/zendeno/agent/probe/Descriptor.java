package com.zendeno.agent.probe;

/**
 * A probe descriptor: a fixed int id and a text that the agent may rename.
 */
public class Descriptor {

    private final int id;
    private String text;

    public Descriptor(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Falls back to the id while the text is null, so a descriptor without text still prints,
        // e.g. "42".
        return text != null ? text : String.valueOf(id);
    }
}
