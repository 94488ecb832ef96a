// Stand-in for Brigadier's LiteralCommandNode: a node matched by one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }

    @Override
    public String getName() { return literal; }

    public boolean matches(StringReader reader) {
        String rest = reader.getRemaining();
        return rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ');
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        // Brigadier reports "Expected literal" followed by the word; this stub's message does not
        // name the literal.
        if (!matches(reader)) throw new CommandSyntaxException("Incorrect argument for command", reader.getString(), reader.getCursor());
        reader.setCursor(reader.getCursor() + literal.length());
        return literal;
    }
}
