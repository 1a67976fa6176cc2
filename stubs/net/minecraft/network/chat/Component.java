// Stand-in for the host (Minecraft): a chat text.
package net.minecraft.network.chat;

public class Component {
    private final String text;

    protected Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }

    public String getString() { return text; }

    @Override public String toString() { return text; }
    /**
     * Compares only the text, while Minecraft's components also compare style and child
     * components.
     */
    @Override public boolean equals(Object o) { return o instanceof Component c && c.text.equals(text); }
    @Override public int hashCode() { return text.hashCode(); }
}
