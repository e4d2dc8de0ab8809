// Stand-in for Paper: the particles a player can be shown.
package org.bukkit;

public enum Particle { HAPPY_VILLAGER, ITEM_SLIME, CRIT, SMOKE, SPLASH }
