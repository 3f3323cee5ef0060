package com.brarazo.notenoughrevives.client;

import com.brarazo.notenoughrevives.client.sound.NERSoundEngine;
import com.brarazo.notenoughrevives.data.ClientKnockedInfo;
import com.brarazo.notenoughrevives.network.payload.PlayHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayRevivalSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayerPitchPayload;
import com.brarazo.notenoughrevives.network.payload.ShowKnockedGuiPayload;
import com.brarazo.notenoughrevives.network.payload.SoundChunkPayload;
import com.brarazo.notenoughrevives.network.payload.SoundDataPayload;
import com.brarazo.notenoughrevives.network.payload.StopHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.SyncConfigPayload;
import com.brarazo.notenoughrevives.network.payload.SyncKnockedPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Handlers dos payloads S2C recebidos no cliente. */
public final class NERClientNetworking {

    // uuid -> [help pitch, revival pitch]
    private static final Map<UUID, float[]> playerPitches = new ConcurrentHashMap<>();

    // "uploader:isHelp" -> array de chunks recebidos
    private static final Map<String, byte[][]> soundChunks = new ConcurrentHashMap<>();

    // --- Handlers de rede ------------------------------------------------

    /** Sincroniza estado de knocked para o cliente. */
    public static void handleSyncKnocked(final SyncKnockedPayload payload, final IPayloadContext ctx) {
        // Handlers run on the network thread, so each one queues its work onto the client main
        // thread before it touches game or mod state.
        ctx.enqueueWork(() -> applyKnockedSync(payload, Minecraft.getInstance()));
    }

    /** Executa um som de ajuda posicional. */
    public static void handlePlayHelpSound(final PlayHelpSoundPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // A payload can arrive while no world or player is loaded; the sound is then dropped,
            // not kept for later.
            if (mc.level == null || mc.player == null) return;
            NERSoundEngine.playHelpAt(payload.playerUuid(), new Vec3(payload.x(), payload.y(), payload.z()),
                    payload.pitch(), payload.radius());
        });
    }

    /** Executa um som de revive posicional. */
    public static void handlePlayRevivalSound(final PlayRevivalSoundPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;
            NERSoundEngine.playRevivalAt(payload.playerUuid(), new Vec3(payload.x(), payload.y(), payload.z()),
                    payload.pitch(), payload.radius());
        });
    }

    /** Para um som de ajuda de uma fonte especifica. */
    public static void handleStopHelpSound(final StopHelpSoundPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // UUID zerado e o sentinela usado pra "parar TODOS os sons" de ajuda, nao uma fonte unica.
            if (payload.playerUuid().getMostSignificantBits() == 0
                    && payload.playerUuid().getLeastSignificantBits() == 0) {
                NERSoundEngine.stopAllSounds(null);
            } else {
                NERSoundEngine.removeHelpSource(payload.playerUuid());
            }
        });
    }

    /** Recebe dados de som (single-packet). */
    public static void handleSoundData(final SoundDataPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            NERSoundEngine.cacheSound(payload.playerUuid(), payload.isHelp(), payload.ext(), payload.data(),
                    payload.pitch());
        });
    }

    /** Recebe um chunk de som fragmentado. */
    public static void handleSoundChunk(final SoundChunkPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> assembleSoundChunk(payload));
    }

    /** Recebe os pitches de som (ajuda e revive) de um jogador. */
    public static void handlePlayerPitch(final PlayerPitchPayload payload, final IPayloadContext ctx) {
        // Only the latest pitches per player are kept, as a fresh [help, revival] array that
        // replaces the old one.
        ctx.enqueueWork(() -> playerPitches.put(payload.playerUuid(), new float[] { payload.helpPitch(), payload.revPitch() }));
    }

    /** Abre o GUI de nocked automaticamente. */
    public static void handleShowKnockedGui(final ShowKnockedGuiPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The bleed-out flag is set before the GUI is marked shown, so whatever reacts to the
            // shown state reads the new value.
            NERClientState.setBleedOutAllowed(payload.allowBleedOut());
            NERClientState.setGuiShown(true);
        });
    }

    /** Sincroniza as configuracoes de gameplay feedas ao cliente pelo servidor. */
    public static void handleSyncConfig(final SyncConfigPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> NERClientState.applySyncedConfig(payload.allowMiningWhenKnocked(),
                payload.allowAttackWhenKnocked(), payload.allowItemUseWhenKnocked(), payload.miningSpeedMultiplier(),
                payload.selfReviveItem(), payload.reviveCostItem()));
    }

    /** Limpa todo o estado do cliente. */
    public static void reset() {
        // Partial chunk buffers are cleared together with the sound cache, so chunks left over
        // from one session cannot finish a sound in the next.
        NERSoundEngine.clearAll();
        soundChunks.clear();
        playerPitches.clear();
    }

    // --- Internos --------------------------------------------------------

    private static void assembleSoundChunk(final SoundChunkPayload payload) {
        // The key pairs uploader and sound kind, so a player's help and revival sounds are assembled
        // in separate buffers.
        String key = payload.uploaderUuid() + ":" + payload.isHelp();

        // A new buffer is made when none exists or totalChunks changed, which discards parts
        // already received for that key; the same count keeps them and a repeated part overwrites
        // its slot.
        byte[][] chunks = soundChunks.compute(key, (k, existing) -> {
            if (existing == null || existing.length != payload.totalChunks()) {
                return new byte[payload.totalChunks()][];
            }
            return existing;
        });

        // An out-of-range part index is ignored and the buffer stays in the map.
        if (payload.chunkIndex() < 0 || payload.chunkIndex() >= chunks.length) return;
        chunks[payload.chunkIndex()] = payload.data();

        // verifica completude
        for (byte[] chunk : chunks) if (chunk == null) return;

        // Junta tudo
        int total = 0;
        // Example: three parts of 1000, 1000 and 400 bytes give 2400 bytes, copied at offsets 0,
        // 1000 and 2000.
        for (byte[] chunk : chunks) total += chunk.length;
        byte[] merged = new byte[total];
        int pos = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, merged, pos, chunk.length);
            pos += chunk.length;
        }

        // The buffer is removed before caching, so a later chunk for the same key starts a new
        // buffer. Format and pitch come from the last chunk received.
        soundChunks.remove(key);
        NERSoundEngine.cacheSound(payload.uploaderUuid(), payload.isHelp(), payload.ext(), merged, payload.pitch());
    }

    /**
     * A non-knocked sync removes the entry; the GUI is closed only when that player is the local
     * one.
     */
    private static void applyKnockedSync(final SyncKnockedPayload payload, final Minecraft mc) {
        if (!payload.knocked()) {
            NERClientState.removeKnockedInfo(payload.playerUuid());
            // Se o player desnocou e era o local, fecha GUI
            if (mc.player != null && mc.player.getUUID().equals(payload.playerUuid())) {
                NERClientState.setGuiShown(false);
            }
            return;
        }

        ClientKnockedInfo info = new ClientKnockedInfo(
                payload.playerUuid(), payload.ticksRemaining(), payload.beingRevived(),
                payload.reviveProgressTicks(), payload.reviveDurationTicks(), payload.glowing(),
                payload.glowColour(), payload.helpCallCooldownTicks(), payload.selfReviving());
        // A repeated sync for the same player replaces the previous info.
        NERClientState.putKnockedInfo(info);

        // Se for o player local, abre o GUI
        if (mc.player != null && mc.player.getUUID().equals(payload.playerUuid())) {
            NERClientState.setGuiShown(true);
        }
    }

}
