// Stand-in for Brigadier's CommandDispatcher: the command tree; registers literal trees and parses and runs typed command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /**
     * Brigadier's parse returns ParseResults and leaves errors to execute. This stub throws on the
     * first failure and returns the finished context.
     */
    public CommandContext<S> parse(StringReader input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input.getString());
        reader.setCursor(input.getCursor());
        return parseNodes(root, reader, source, new LinkedHashMap<>());
    }

    private CommandContext<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
            Map<String, ParsedArgument<S, ?>> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) {
                return new CommandContext<>(source, reader.getString(), arguments, node.getCommand());
            }
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
            }
            reader.skip();
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
        }
        // Brigadier parses every candidate child and keeps the best result. Here the first child
        // whose whole remaining line parses wins, and if none does, the first child's error is
        // thrown.
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : relevantNodes(node, reader, source)) {
            StringReader copy = new StringReader(reader.getString());
            copy.setCursor(reader.getCursor());
            try {
                int start = copy.getCursor();
                Object value = child.parse(copy);
                if (copy.canRead() && copy.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", copy.getString(), copy.getCursor());
                }
                Map<String, ParsedArgument<S, ?>> next = new LinkedHashMap<>(arguments);
                if (child instanceof ArgumentCommandNode<S, ?>) next.put(child.getName(), new ParsedArgument<>(start, copy.getCursor(), value));
                return parseNodes(child, copy, source, next);
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
            }
        }
        if (firstError != null) throw firstError;
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader.getString(), reader.getCursor());
    }

    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader, S source) {
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.matches(reader)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
