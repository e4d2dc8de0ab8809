// Stand-in for Paper: the game modes.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }
