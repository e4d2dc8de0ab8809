// Stand-in for Paper: the equipment slots, the two hands among them.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, HEAD }
