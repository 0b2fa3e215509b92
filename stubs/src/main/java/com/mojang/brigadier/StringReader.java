// Stand-in for Brigadier's StringReader: a cursor over the typed command; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** Reads up to the next space; an empty word is an error. */
    public String readUnquotedString() throws CommandSyntaxException {
        // Unlike Brigadier, this ends only at a space and throws on an empty word instead of
        // returning "".
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        if (start == cursor) throw new CommandSyntaxException("Expected a word at position " + start);
        return string.substring(start, cursor);
    }
}
