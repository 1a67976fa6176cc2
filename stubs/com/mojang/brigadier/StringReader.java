// Stand-in for the host (Mojang brigadier): a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String input;
    private int cursor;

    public StringReader(String input) {
        this.input = input;
    }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < input.length(); }
    public char peek() { return input.charAt(cursor); }
    public String getRemaining() { return input.substring(cursor); }

    public static boolean isAllowedInUnquotedString(char c) {
        return Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return input.substring(start, cursor);
    }

    /** A quoted string (with \" and \\ escapes) or one unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') return readUnquotedString();
        cursor++;
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = input.charAt(cursor++);
            // Any character after a backslash is kept here; Brigadier accepts only the quote or a
            // backslash and throws on other escapes.
            if (escaped) { out.append(c); escaped = false; }
            else if (c == '\\') escaped = true;
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
