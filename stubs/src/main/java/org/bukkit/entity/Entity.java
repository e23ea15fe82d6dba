// Stand-in for the game server's API: something standing in a world.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Entity extends CommandSender {
}
