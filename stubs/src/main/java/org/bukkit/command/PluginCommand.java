/* Stand-in for the Paper server API: a command that plugin.yml declares. */
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private TabExecutor executor;
    private TabExecutor completer;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // With no completer this gives nothing; Bukkit tries the executor, then player names.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
