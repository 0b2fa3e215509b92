// Stand-in for Brigadier's ParseResults; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/** The outcome of a parse: what was matched, where the reader stopped, and why a branch failed. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    /**
     * Keyed by builder here; real Brigadier keys failed branches by CommandNode.
     */
    private final Map<ArgumentBuilder<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContext<S> context, StringReader reader,
                        Map<ArgumentBuilder<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<ArgumentBuilder<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
