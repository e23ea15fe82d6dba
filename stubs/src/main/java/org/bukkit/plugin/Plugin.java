// Stand-in for the game server's API: a loaded plug-in, as bStats sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Logger getLogger();
}
