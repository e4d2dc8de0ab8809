// Stand-in for Paper: an armor stand, with its flags and arm poses.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.EulerAngle;

public class ArmorStand extends LivingEntity {

    private boolean small;
    private boolean arms;
    private boolean basePlate = true;
    private EulerAngle leftArmPose = new EulerAngle(Math.toRadians(-10), 0, Math.toRadians(-10));
    private EulerAngle rightArmPose = new EulerAngle(Math.toRadians(-15), 0, Math.toRadians(10));

    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location, 1); }

    public boolean isSmall() { return small; }
    public void setSmall(boolean value) { small = value; }
    public boolean hasArms() { return arms; }
    public void setArms(boolean value) { arms = value; }
    public boolean hasBasePlate() { return basePlate; }
    public void setBasePlate(boolean value) { basePlate = value; }
    public EulerAngle getLeftArmPose() { return leftArmPose; }
    public void setLeftArmPose(EulerAngle pose) { leftArmPose = pose; }
    public EulerAngle getRightArmPose() { return rightArmPose; }
    public void setRightArmPose(EulerAngle pose) { rightArmPose = pose; }
}
