// Stand-in for the host's Pose: how an entity's body is held.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SWIMMING
}
