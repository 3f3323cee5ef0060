// Stand-in for the host's Entity: identity, level, position, motion, pose and the flags the mod sets.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity {
    private final UUID uuid;
    private final String name;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    /** Set when the server changed the motion, so it is sent to the client. */
    public boolean hurtMarked;
    private Pose pose = Pose.STANDING;
    private boolean invulnerable;
    private boolean glowingTag;
    private int remainingFireTicks;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected Entity(Level level, String name, UUID uuid) {
        this.level = level;
        this.name = name;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    protected void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public Component getName() { return Component.literal(name); }

    public Component getDisplayName() { return getName(); }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(getX(), getY(), getZ()); }

    /**
     * Uses player eye heights for every entity, unlike Minecraft, which takes each type's eye
     * height per pose.
     */
    public Vec3 getEyePosition() { return position.add(0, pose == Pose.SWIMMING ? 0.4 : 1.62, 0); }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /** Standing on a block with a solid top. */
    public boolean onGround() {
        // Computed from the block just below here, while Minecraft keeps a flag set by movement
        // collisions.
        return level.getBlockState(BlockPos.containing(getX(), getY() - 1.0E-3, getZ())).getBlock().solid();
    }

    /**
     * Checks only the block at the feet, unlike Minecraft's bounding-box fluid test.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).is(Blocks.WATER); }

    public boolean isInLava() { return level.getBlockState(blockPosition()).is(Blocks.LAVA); }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean isSwimming() { return pose == Pose.SWIMMING && isInWater(); }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean hasGlowingTag() { return glowingTag; }

    public void setGlowingTag(boolean glowing) { glowingTag = glowing; }

    /** The colour of the glow outline: the team colour, white without a team. */
    public int getTeamColor() { return 0xFFFFFF; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public void clearFire() { remainingFireTicks = 0; }

    /**
     * Always true here, while Minecraft's turns false once the entity is removed.
     */
    public boolean isAlive() { return true; }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
    }
}
