// Stand-in for the game server's API: a command that a plugin.yml declares.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    /** The owner, the plug-in itself, executes the command until another executor is set. */
    public PluginCommand(String name, String usage, CommandExecutor owner) {
        super(name);
        this.usage = usage;
        this.executor = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the executor and sends the usage when it returns false. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage);
        }
    }

    /** The completer's answer, or null, which stands for the online players' names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // An executor that is also a TabCompleter is never asked here, whereas Bukkit asks it when
        // no completer answers.
        return tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
