// Stand-in for the game server's API: the chat colours that the plug-in uses.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only four colours, where Bukkit's ChatColor has every colour and format code.
     */
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns each altColorChar that stands before a valid colour or format code into '§'. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orA-FK-OR])", "§");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
