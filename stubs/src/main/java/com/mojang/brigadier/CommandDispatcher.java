// Stand-in for Brigadier's CommandDispatcher (the game can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandDispatcher<S> {
    /** A word, or a "quoted string" with \" and \\ escapes. */
    private static final Pattern WORD = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|\\S+");
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // A root with the same literal is replaced outright, so children registered on the earlier
        // one are lost. Brigadier instead merges the two trees.
        roots.removeIf(r -> ((LiteralArgumentBuilder<S>) r).getLiteral().equals(command.getLiteral()));
        roots.add(command);
        return command;
    }

    /** Follows literals by name and arguments by type, checking each node's requires, and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        Command<S> command = null;
        Matcher m = WORD.matcher(input);
        while (m.find()) {
            ArgumentBuilder<S, ?> next = null;
            // Literals win over arguments, as in Brigadier.
            List<ArgumentBuilder<S, ?>> ordered = new ArrayList<>(children);
            ordered.sort(Comparator.comparing(c -> c instanceof LiteralArgumentBuilder ? 0 : 1));
            for (ArgumentBuilder<S, ?> child : ordered) {
                if (!child.getRequirement().test(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> lit && lit.getLiteral().equals(m.group())) {
                    next = child;
                } else if (child instanceof RequiredArgumentBuilder<?, ?> arg) {
                    try {
                        args.put(arg.getName(), arg.getType().parse(m.group()));
                        next = child;
                    } catch (CommandSyntaxException ignored) {
                        continue;
                    }
                }
                if (next != null) break;
            }
            if (next == null) throw unknown();
            children = next.getArguments();
            command = next.getCommand();
        }
        if (command == null) throw unknown();
        return command.run(new CommandContext<>(source, input, args));
    }

    private static CommandSyntaxException unknown() {
        return new CommandSyntaxException("Unknown or incomplete command");
    }
}
