// Stand-in for Paper: an armor stand, with its flags and arm poses.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.EulerAngle;

/**
 * Setters store the flags and arm poses; no getters read them back.
 */
public class ArmorStand extends LivingEntity {

    private boolean small;
    private boolean arms;
    private boolean basePlate = true;
    private EulerAngle leftArmPose = new EulerAngle(Math.toRadians(-10), 0, Math.toRadians(-10));
    private EulerAngle rightArmPose = new EulerAngle(Math.toRadians(-15), 0, Math.toRadians(10));

    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location, 1); }

    public void setSmall(boolean value) { small = value; }
    public void setArms(boolean value) { arms = value; }
    public void setBasePlate(boolean value) { basePlate = value; }
    public void setLeftArmPose(EulerAngle pose) { leftArmPose = pose; }
    public void setRightArmPose(EulerAngle pose) { rightArmPose = pose; }
}
