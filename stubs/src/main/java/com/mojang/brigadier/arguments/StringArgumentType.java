// Stand-in for Brigadier's StringArgumentType (the game can't be had here): string() takes one word or a "quoted string".
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType string() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.length() >= 2 && word.startsWith("\"") && word.endsWith("\"")) {
            // Escapes other than \" and \\ are left as written here, whereas Brigadier rejects
            // them.
            return word.substring(1, word.length() - 1).replaceAll("\\\\([\"\\\\])", "$1");
        }
        if (!word.matches("[0-9A-Za-z_.+-]+")) throw new CommandSyntaxException("Expected string: " + word);
        return word;
    }
}
