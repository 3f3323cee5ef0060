package com.brarazo.notenoughrevives.client;

import com.brarazo.notenoughrevives.network.payload.StartRevivePayload;
import com.brarazo.notenoughrevives.network.payload.StopRevivePayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Envia pacotes de inicio/parada de revive e usa o alvo mirado (entidade/bloco) para encontrar knocked.
 * <p>
 * Fluxo de revive:
 * 1. Jogador se aproxima de um knocked e segura o botao de uso
 * 2. Este handler detecta o alvo e envia {@link StartRevivePayload}
 * 3. Se o jogador soltar o uso, envia {@link StopRevivePayload}
 *
 * Na varredura por proximidade, o handler aceita knocked a menos de 3.5 blocos do player local.
 */
public final class NERReviveHandler {

    /**
     * Kept squared so it compares directly with distanceToSqr without a square root: 3.5 * 3.5 =
     * 12.25.
     */
    private static final double MAX_REVIVE_REACH_SQR = 3.5 * 3.5;

    /**
     * Changed only by the tick handler; null means no revive is in progress.
     */
    private static UUID currentReviveTarget = null;

    /** UUID do knocked mirado atualmente no revive (null se nenhum). */
    public static UUID getCurrentReviveTarget() {
        return currentReviveTarget;
    }

    public static void registerListeners() {
        NeoForge.EVENT_BUS.addListener(NERReviveHandler::onClientTick);
    }

    private static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Se o local esta knocked, nao pode reviver ninguem
        if (NERClientState.isKnocked(mc.player.getUUID())) {
            // A knocked local player cancels any revive it had started.
            stopRevive();
            return;
        }

        AbstractClientPlayer target = findReviveTarget(mc);
        boolean wantRevive = target != null && mc.options.keyUse.isDown();

        if (wantRevive) {
            UUID newTarget = target.getUUID();
            // When the target changes, Stop for the old one is sent before Start for the new one.
            if (!newTarget.equals(currentReviveTarget)) {
                if (currentReviveTarget != null) {
                    PacketDistributor.sendToServer(new StopRevivePayload(currentReviveTarget));
                }
                currentReviveTarget = newTarget;
            }
            // Start is sent every tick while use is held on a target, not only on the first tick.
            PacketDistributor.sendToServer(new StartRevivePayload(currentReviveTarget));
        } else {
            stopRevive();
        }
    }

    // --- Helpers ---------------------------------------------------------

    /**
     * Retorna o jogador knocked a ser revivido, ou null.
     * <p>
     * Prioriza a entidade do hit result, depois o {@code crosshairPickEntity}, e por ultimo (se nao
     * estiver mirando um bloco) faz varredura linear pelo knocked mais proximo dentro de
     * {@link #MAX_REVIVE_REACH_SQR}.
     */
    private static AbstractClientPlayer findReviveTarget(final Minecraft mc) {
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) {
            Entity hitEntity = ((EntityHitResult) mc.hitResult).getEntity();
            if (hitEntity instanceof AbstractClientPlayer target
                    && NERClientState.isKnocked(target.getUUID())) {
                return target;
            }
        }

        if (mc.crosshairPickEntity instanceof AbstractClientPlayer pick
                && NERClientState.isKnocked(pick.getUUID())) {
            return pick;
        }

        // A block under the crosshair turns off the proximity scan, so only an aimed entity can be
        // chosen then.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) return null;
        if (mc.level == null || mc.player == null) return null;

        AbstractClientPlayer closest = null;
        // Starting at the reach limit means only players strictly closer than 3.5 blocks qualify;
        // on a tie the first one found is kept.
        double closestDist = MAX_REVIVE_REACH_SQR;
        for (AbstractClientPlayer p : mc.level.players()) {
            // The local player is skipped, so it can never be its own target here.
            if (p == mc.player || !NERClientState.isKnocked(p.getUUID())) continue;
            double d = mc.player.distanceToSqr(p);
            if (d < closestDist) {
                closestDist = d;
                closest = p;
            }
        }
        return closest;
    }

    private static void stopRevive() {
        // Sends nothing when no target is set, so calling this on every idle tick produces no
        // packets.
        if (currentReviveTarget != null) {
            PacketDistributor.sendToServer(new StopRevivePayload(currentReviveTarget));
            currentReviveTarget = null;
        }
    }
}
