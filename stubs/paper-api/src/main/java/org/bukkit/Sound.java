// Stand-in for Paper: the sounds a player can be played.
package org.bukkit;

public enum Sound { UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP }
