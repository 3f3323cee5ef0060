// Stand-in for the host's Camera: where the world is viewed from, and its rotation.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }

    public Quaternionf rotation() { return rotation; }
}
