// Stand-in for the host (Mojang brigadier): the command tree; parses input, runs commands and suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier, whose getCompletionSuggestions takes ParseResults and returns a
 * CompletableFuture, this stub takes the raw string and returns Suggestions at once; children are
 * tried in insertion order and the first that parses wins, with no requirement checks or
 * redirects.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.children.get(node.name);
    }

    /** Parses the words of the input down the tree and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor() + ": " + input);
                reader.setCursor(reader.getCursor() + 1);
            }
            node = parseChild(node, reader, args);
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, args));
    }

    private CommandNode<S> parseChild(CommandNode<S> node, StringReader reader, Map<String, Object> args) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.children.values()) {
            reader.setCursor(start);
            if (child.type == null) {
                String word = reader.readUnquotedString();
                if (word.equals(child.name) && (!reader.canRead() || reader.peek() == ' ')) return child;
            } else {
                try {
                    Object value = child.type.parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        args.put(child.name, value);
                        return child;
                    }
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        reader.setCursor(start);
        return null;
    }

    /** Suggestions for the last (unfinished) word of the input. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int lastSpace = input.lastIndexOf(' ');
        String head = lastSpace < 0 ? "" : input.substring(0, lastSpace);
        String partial = input.substring(lastSpace + 1);
        StringReader reader = new StringReader(head);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) reader.setCursor(reader.getCursor() + 1);
            node = parseChild(node, reader, args);
            if (node == null) return new Suggestions(List.of());
        }
        List<String> found = new ArrayList<>();
        for (CommandNode<S> child : node.children.values()) {
            if (child.type == null) {
                // Literal names match the typed prefix case-sensitively here, whereas Brigadier
                // compares lower-cased forms.
                if (child.name.startsWith(partial)) found.add(child.name);
            } else if (child.suggestions != null) {
                found.addAll(child.suggestions.getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(partial)).join().getList());
            }
        }
        return new Suggestions(found);
    }
}
