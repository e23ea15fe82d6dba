// Stand-in for the game server's API: who sends a command. This class itself is the console.
package org.bukkit.command;

public class CommandSender {

    /** Prints the message with its colour codes removed. */
    public void sendMessage(String message) {
        System.out.println(message.replaceAll("§.", ""));
    }

    public boolean hasPermission(String name) {
        // Always true; Bukkit checks the sender's actual permissions.
        return true;
    }
}
