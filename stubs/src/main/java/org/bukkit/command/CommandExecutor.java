// Stand-in for the Bukkit API: what a plug-in hands its command.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, PluginCommand command, String label, String[] args);
}
