// Stand-in for Brigadier's CommandDispatcher (the host's command library); not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds a tree of literal and argument nodes, parses input against it and runs the result. */
public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = ArgumentBuilder.literal("");

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Walks the tree one space-separated part at a time. A node whose requirement the source
     * fails is invisible; literals are tried before arguments.
     */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source, input);
        Map<ArgumentBuilder<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ArgumentBuilder<S> node = root;
        while (reader.canRead()) {
            int start = reader.getCursor();
            ArgumentBuilder<S> next = null;
            // The first child that parses is taken and never revisited; real Brigadier follows
            // every child that parses and keeps the best branch.
            for (ArgumentBuilder<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                    }
                    if (!child.isLiteral()) context.putArgument(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    errors.put(child, e);
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            errors.clear();
            node = next;
            context.setCommand(next.getCommand());
            if (reader.canRead()) reader.skip();
        }
        return new ParseResults<>(context, reader, errors);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            // These errors are plain messages, while real Brigadier raises its built-in dispatcher
            // exception types in these cases.
            throw new CommandSyntaxException("Unknown or incomplete command at position "
                    + parse.getReader().getCursor() + ": " + parse.getContext().getInput());
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getContext().getInput());
        }
        return command.run(parse.getContext());
    }
}
