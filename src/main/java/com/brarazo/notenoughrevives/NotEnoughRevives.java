/*
 * Registers the mod's sounds, item, game rules, config and network payloads, then forwards server
 * lifecycle and player events to KnockedManager. Clients upload custom help-call and revival
 * sounds in chunks. storeSoundChunk reassembles each upload in pendingSoundChunks, saves the sound
 * and its pitch under the world's ner_sounds folder, records the pitches in KnockedManager, and
 * sends the sound out again in chunks to every online player. On login, the joining player gets
 * their knocked state back, the server config, every sound and pitch saved on disk, and the
 * non-default pitches of the other players online. Incoming payload handlers defer their work
 * through enqueueWork, so KnockedManager and file access run as queued main-thread work.
 */
package com.brarazo.notenoughrevives;

import com.brarazo.notenoughrevives.client.NERClientNetworking;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.gamerule.NERGameRules;
import com.brarazo.notenoughrevives.item.NERItems;
import com.brarazo.notenoughrevives.manager.KnockedManager;
import com.brarazo.notenoughrevives.network.payload.BleedOutPayload;
import com.brarazo.notenoughrevives.network.payload.CallForHelpPayload;
import com.brarazo.notenoughrevives.network.payload.PitchSyncPayload;
import com.brarazo.notenoughrevives.network.payload.PlayHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayRevivalSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayerPitchPayload;
import com.brarazo.notenoughrevives.network.payload.ShowKnockedGuiPayload;
import com.brarazo.notenoughrevives.network.payload.SoundChunkPayload;
import com.brarazo.notenoughrevives.network.payload.SoundDataPayload;
import com.brarazo.notenoughrevives.network.payload.StartRevivePayload;
import com.brarazo.notenoughrevives.network.payload.StopHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.StopRevivePayload;
import com.brarazo.notenoughrevives.network.payload.SyncConfigPayload;
import com.brarazo.notenoughrevives.network.payload.SyncKnockedPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main mod class. Hooks all events and registers content.
 */
@Mod("not_enough_revives")
public class NotEnoughRevives {

    public static final Logger logger = LoggerFactory.getLogger("not_enough_revives");

    // Sound registry
    public static final DeferredRegister<SoundEvent> soundEvents =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "not_enough_revives");

    /**
     * Built once and passed to the sound events below; the path matches the name each event is
     * registered under, so the registry entry and the event's location agree.
     */
    public static final ResourceLocation helpCallSoundId = ResourceLocation.fromNamespaceAndPath("not_enough_revives", "helpcall");
    public static final ResourceLocation revivalSoundId = ResourceLocation.fromNamespaceAndPath("not_enough_revives", "revival");

    /**
     * The returned supplier gives the event only after soundEvents has been attached to the mod
     * bus in the constructor and the sound registry has fired.
     */
    public static final Supplier<SoundEvent> helpCallSound = soundEvents.register("helpcall",
            () -> SoundEvent.createVariableRangeEvent(helpCallSoundId));
    public static final Supplier<SoundEvent> revivalSound = soundEvents.register("revival",
            () -> SoundEvent.createVariableRangeEvent(revivalSoundId));

    /**
     * NeoForge passes the mod bus here; deferred registers must be attached to it before registry
     * events fire, which is why they come first.
     */
    public NotEnoughRevives(IEventBus modEventBus) {
        // Register deferred content
        soundEvents.register(modEventBus);
        // The item registry is attached in the same way; the creative tab listener below calls
        // CROSS_OF_REVIVAL.get(), which depends on this.
        NERItems.ITEMS.register(modEventBus);

        // Register custom game rules
        NERGameRules.registerGameRules();

        // Load config
        NERConfig.load();

        // Registration
        modEventBus.addListener(this::onRegisterPayloadHandlers);

        // Server/entity lifecycle events
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(this::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);

        // Add items to creative tabs
        modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Only the tools and utilities tab receives the item; every other tab build is
            // ignored.
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
                event.accept(NERItems.CROSS_OF_REVIVAL.get());
            }
        });

        logger.info("Not Enough Revives initialised.");
    }

    // -------------------------------------------------------------------------
    // Server lifecycle (common side)
    // -------------------------------------------------------------------------

    private void onServerStarted(ServerStartedEvent event) {
        // The config is read again here, after the constructor's first load, so each server start
        // picks up the file's current contents.
        NERConfig.load();
    }

    private void onServerStopping(ServerStoppingEvent event) {
        // Knocked state and half-received uploads are both static, so they are cleared here to
        // keep them out of any later server started in the same process.
        KnockedManager.resetAll();
        pendingSoundChunks.clear();
    }

    private void onServerTick(ServerTickEvent.Post event) {
        // The Post phase runs once per server tick, after the game's own tick work.
        KnockedManager.tickKnocked(event.getServer());
    }

    private void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A respawned player starts clean, so any knocked record kept for their UUID is
            // dropped.
            KnockedManager.forgetPlayer(player.getUUID());
        }
    }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            KnockedManager.onPlayerDisconnect(player);
        }
    }

    private void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            KnockedManager.restoreKnocked(player);
        }
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.getServer();
            // getServer can return null, and nothing can be scheduled without a server.
            if (server == null) return;
            // The sync is queued with server.execute, so it runs after this handler returns. The
            // pitch loop below runs at once.
            server.execute(() -> {
                // Check if this player was knocked before reconnecting
                sendSyncData(player, server);
            });
            // Push existing helpcall/revive pitches for all other players
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                // The joining player's own pitches are sent by sendSavedSounds during the sync,
                // not here.
                if (other.equals(player)) continue;
                UUID otherUuid = other.getUUID();
                float hp = KnockedManager.getHelpSoundPitch(otherUuid);
                float rp = KnockedManager.getRevivePitch(otherUuid);
                // A pitch of 1.0 is the default, so players with both pitches at 1.0 send nothing.
                // For example, hp 1.0 and rp 1.2 still sends both values.
                if (hp != 1.0f || rp != 1.0f) {
                    PacketDistributor.sendToPlayer(player,
                            new PlayerPitchPayload(otherUuid, hp, rp));
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Payload registration
    // -------------------------------------------------------------------------

    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this namespace, so both sides must register the
        // same set for the connection to agree.
        PayloadRegistrar registrar = event.registrar("not_enough_revives");

        // S2C payloads (server to client)
        registrar.playToClient(SyncKnockedPayload.TYPE, SyncKnockedPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handleSyncKnocked(payload, context));

        registrar.playToClient(PlayHelpSoundPayload.TYPE, PlayHelpSoundPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handlePlayHelpSound(payload, context));

        registrar.playToClient(PlayRevivalSoundPayload.TYPE, PlayRevivalSoundPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handlePlayRevivalSound(payload, context));

        registrar.playToClient(ShowKnockedGuiPayload.TYPE, ShowKnockedGuiPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handleShowKnockedGui(payload, context));

        registrar.playToClient(StopHelpSoundPayload.TYPE, StopHelpSoundPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handleStopHelpSound(payload, context));

        registrar.playToClient(SoundDataPayload.TYPE, SoundDataPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handleSoundData(payload, context));

        registrar.playToClient(PlayerPitchPayload.TYPE, PlayerPitchPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handlePlayerPitch(payload, context));

        registrar.playToClient(SyncConfigPayload.TYPE, SyncConfigPayload.STREAM_CODEC,
                (payload, context) -> NERClientNetworking.handleSyncConfig(payload, context));

        // Bidirectional SoundChunkPayload
        registrar.playBidirectional(SoundChunkPayload.TYPE, SoundChunkPayload.STREAM_CODEC,
                (payload, context) -> {
                    // One payload type carries both directions: client uploads arrive serverbound,
                    // and the server's rebroadcast arrives clientbound. The flow picks which
                    // handler runs.
                    if (context.flow().isClientbound()) {
                        NERClientNetworking.handleSoundChunk(payload, context);
                    } else {
                        // Serverbound
                        handleSoundChunk(payload, context);
                    }
                });

        // C2S payloads (client to server)
        registrar.playToServer(CallForHelpPayload.TYPE, CallForHelpPayload.STREAM_CODEC,
                (payload, context) -> handleCallForHelp(payload, context));

        registrar.playToServer(BleedOutPayload.TYPE, BleedOutPayload.STREAM_CODEC,
                (payload, context) -> handleBleedOut(payload, context));

        registrar.playToServer(StartRevivePayload.TYPE, StartRevivePayload.STREAM_CODEC,
                (payload, context) -> handleStartRevive(payload, context));

        registrar.playToServer(StopRevivePayload.TYPE, StopRevivePayload.STREAM_CODEC,
                (payload, context) -> handleStopRevive(payload, context));

        registrar.playToServer(PitchSyncPayload.TYPE, PitchSyncPayload.STREAM_CODEC,
                (payload, context) -> handlePitchSync(payload, context));
    }

    private void handleCallForHelp(CallForHelpPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a serverbound payload the context player is the sending ServerPlayer, so the cast
            // holds for every C2S handler here.
            ServerPlayer player = (ServerPlayer) context.player();
            KnockedManager.requestHelp(
                    player.getServer(), player,
                    payload.glowColour(), payload.helpPitch(), payload.revivalPitch());
        });
    }

    private void handleBleedOut(BleedOutPayload payload, IPayloadContext context) {
        // The client sends no data with a bleed-out request, so the sender is the only input.
        context.enqueueWork(() -> KnockedManager.bleedOut((ServerPlayer) context.player()));
    }

    private void handleStartRevive(StartRevivePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer reviver = (ServerPlayer) context.player();
            // The target UUID comes from the client; beginRevive receives it unchecked from here.
            KnockedManager.beginRevive(reviver.getServer(), reviver, payload.targetUuid());
        });
    }

    private void handleStopRevive(StopRevivePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> KnockedManager.cancelRevive((ServerPlayer) context.player(), payload.targetUuid()));
    }

    // -------------------------------------------------------------------------
    // Sound chunk assembly — stored on the server, broadcast once all chunks arrive
    // -------------------------------------------------------------------------

    /**
     * Key: "{playerUuid}:{isHelpCall}"
     * Value: sparse byte[][] indexed by chunkIndex
     */
    private static final ConcurrentHashMap<String, byte[][]> pendingSoundChunks = new ConcurrentHashMap<>();

    /**
     * The same size is used when splitting in sendSoundToPlayer.
     */
    private static final int SOUND_CHUNK_SIZE = SoundChunkPayload.CHUNK_SIZE;
    private static final int MAX_SOUND_BYTES = 10 * 1024 * 1024;
    /**
     * Integer division rounds down, so this many full chunks never exceeds MAX_SOUND_BYTES. An
     * upload that needs one chunk more is refused at the first check in storeSoundChunk.
     */
    private static final int MAX_SOUND_CHUNKS = MAX_SOUND_BYTES / SOUND_CHUNK_SIZE;

    private void handleSoundChunk(SoundChunkPayload payload, IPayloadContext context) {
        // Work is queued so that the map, the files and KnockedManager are touched from the main
        // thread.
        context.enqueueWork(() -> storeSoundChunk(payload, context));
    }

    private void handlePitchSync(PitchSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> storePitchSettings(payload, context));
    }

    private void storeSoundChunk(SoundChunkPayload payload, IPayloadContext context) {
        ServerPlayer sender = (ServerPlayer) context.player();
        MinecraftServer server = sender.getServer();
        UUID senderUuid = sender.getUUID();

        // totalChunks is checked before it sizes an array, so an upload can never allocate more
        // than MAX_SOUND_CHUNKS slots.
        if (payload.totalChunks() <= 0 || payload.totalChunks() > MAX_SOUND_CHUNKS) return;
        if (payload.data() == null || payload.data().length > SOUND_CHUNK_SIZE) return;

        // The key joins the sender and the sound kind, so a player's help-call and revival uploads
        // fill separate arrays.
        String key = senderUuid + ":" + payload.isHelp();
        byte[][] chunks = pendingSoundChunks.compute(key, (k, existing) -> {
            // A missing entry, or an existing entry with a different chunk count, gets a fresh
            // array and drops whatever had arrived before. Keeping the same count reuses the
            // array, and a new upload overwrites its slots one by one.
            if (existing == null || existing.length != payload.totalChunks()) {
                return new byte[payload.totalChunks()][];
            }
            return existing;
        });

        // The index is checked against the array actually stored under the key, not against the
        // payload's own count.
        if (payload.chunkIndex() < 0 || payload.chunkIndex() >= chunks.length) return;
        chunks[payload.chunkIndex()] = payload.data();

        // Only broadcast when every chunk has arrived
        for (byte[] chunk : chunks) {
            // The method returns until every slot holds data. A duplicate chunk only overwrites
            // its own slot.
            if (chunk == null) return;
        }
        // The entry is removed before the slow file work, so the sender's next upload starts with
        // an empty array.
        pendingSoundChunks.remove(key);

        byte[] fullSound = concatChunks(chunks);
        if (fullSound.length > MAX_SOUND_BYTES) return;
        String soundName = payload.isHelp() ? "helpcall" : "revival";

        // Persist sound and pitch to the world directory so rejoining players receive it
        Path worldDir = server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds").resolve(senderUuid.toString());
        // Files go to <world>/ner_sounds/<sender UUID>/, one folder per player, which sendSyncData
        // lists on login.
        try {
            Files.createDirectories(worldDir);
            // The format comes from the client, so the file must stay inside the player's folder
            Path soundFile = worldDir.resolve(soundName + "." + payload.ext()).normalize();
            // When the check fails, no sound file is written, but the pitch file below is still
            // written and the sound is still broadcast.
            if (soundFile.startsWith(worldDir.normalize())) {
                // The file in any earlier format goes, so only the newest sound is kept and sent
                try (var old = Files.list(worldDir)) {
                    // The prefix includes the dot, so helpcall.ogg or helpcall.wav are deleted
                    // while helpcall_pitch.txt is kept.
                    for (Path p : old.filter(f -> f.getFileName().toString().startsWith(soundName + ".")).toList()) Files.delete(p);
                }
                Files.write(soundFile, fullSound);
            }
            // The pitch is stored as plain decimal text, which sendSavedSounds reads back with
            // Float.parseFloat.
            Files.writeString(worldDir.resolve(soundName + "_pitch.txt"), String.valueOf(payload.pitch()));
        } catch (Exception e) {
            // A failed save is only logged; the pitches are still stored and the sound is still
            // broadcast.
            logger.warn("NER: failed to save sound", e);
        }

        // Store helpcall and revive pitches in-memory so reconnecting clients can be synced
        float hp = payload.isHelp() ? payload.pitch() : KnockedManager.getHelpSoundPitch(senderUuid);
        // Only the uploaded kind's pitch changes, and the other keeps its stored value. For
        // example, a help upload at 1.3 while the revive pitch is 0.9 stores (1.3, 0.9).
        float rp = payload.isHelp() ? KnockedManager.getRevivePitch(senderUuid) : payload.pitch();
        KnockedManager.setSoundPitches(senderUuid, hp, rp);

        // The sender is in the player list too, so they also receive their own sound back.
        sendSoundToAll(server, fullSound, senderUuid, payload.isHelp(), payload.ext(), payload.pitch());
    }

    // -------------------------------------------------------------------------
    // Login sync (called when a player logs in)
    // -------------------------------------------------------------------------

    private void sendSyncData(ServerPlayer player, MinecraftServer server) {
        // Re-enter knocked state if the player disconnected while knocked
        KnockedManager.enterKnockedState(server, player);

        // Send current config to this player so server overrides match
        NERConfig cfg = NERConfig.get();
        // This gives the client the server's values for knocked-state permissions and items in
        // place of its local ones.
        PacketDistributor.sendToPlayer(player, new SyncConfigPayload(
                cfg.allowMiningWhenKnocked,
                cfg.allowAttackWhenKnocked,
                cfg.allowItemUseWhenKnocked,
                cfg.miningSpeedMultiplier,
                cfg.selfReviveItem,
                cfg.reviveCostItem
        ));

        Path worldDir = server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds");
        // If no sound has ever been saved in this world, there is nothing more to send.
        if (!worldDir.toFile().exists()) return;
        // Each entry is treated as one player's folder. An error while listing is ignored, and
        // sounds already sent stay sent.
        try (var stream = Files.list(worldDir)) {
            stream.forEach(p -> sendSavedSounds(player, p));
        } catch (Exception ignored) {}
    }

    private void sendSavedSounds(ServerPlayer player, Path playerDir) {
        String dirName = playerDir.getFileName().toString();
        UUID uuid;
        // Entries whose names are not UUIDs are skipped.
        try { uuid = UUID.fromString(dirName); } catch (Exception e) { return; }
        float helpPitch = 1.0f;
        float revivePitch = 1.0f;
        boolean anySound = false;
        // The help call is handled first, then the revival, and each keeps its own pitch and file.
        for (boolean isHelpCall : new boolean[]{true, false}) {
            String soundName = isHelpCall ? "helpcall" : "revival";
            float pitch = 1.0f;
            Path pitchFile = playerDir.resolve(soundName + "_pitch.txt");
            if (pitchFile.toFile().exists()) {
                // A missing or unreadable pitch file leaves the pitch at 1.0.
                try { pitch = Float.parseFloat(Files.readString(pitchFile).trim()); } catch (Exception ignored) {}
            }
            if (isHelpCall) { helpPitch = pitch; } else { revivePitch = pitch; }
            // Formats are checked in this order, and only the first file that exists is used.
            for (String ext : new String[]{"ogg", "mp3", "wav"}) {
                Path soundFile = playerDir.resolve(soundName + "." + ext);
                if (!soundFile.toFile().exists()) continue;
                try {
                    byte[] bytes = Files.readAllBytes(soundFile);
                    // Empty files are not sent.
                    if (bytes.length > 0 && bytes.length <= MAX_SOUND_BYTES) {
                        // The sound is re-chunked for this one player with the pitch read from
                        // disk.
                        sendSoundToPlayer(player, bytes, uuid, isHelpCall, ext, pitch);
                        anySound = true;
                    }
                } catch (Exception e) {
                    logger.warn("NER: failed to send sound {} to {}: {}", soundName, uuid, e.getMessage());
                }
                // The loop stops at the first existing file even when it was empty or failed to
                // read, so later formats are not tried.
                break;
            }
        }
        // Pitches are stored and sent only when at least one sound was sent. A folder holding only
        // pitch files changes nothing.
        if (anySound) {
            // Keep the loaded pitches in memory
            KnockedManager.setSoundPitches(uuid, helpPitch, revivePitch);
            // This goes after the sound chunks and carries both pitches, including the 1.0 default
            // for a kind with no file.
            PacketDistributor.sendToPlayer(player, new PlayerPitchPayload(uuid, helpPitch, revivePitch));
        }
    }

    // -------------------------------------------------------------------------
    // Sound chunk broadcasting (server to all clients)
    // -------------------------------------------------------------------------

    private void storePitchSettings(PitchSyncPayload payload, IPayloadContext context) {
        ServerPlayer sender = (ServerPlayer) context.player();
        MinecraftServer server = sender.getServer();
        UUID senderUuid = sender.getUUID();
        // Memory is updated first, so a player logging in later gets these pitches from the login
        // loop even when the files below fail to write.
        KnockedManager.setSoundPitches(senderUuid, payload.helpPitch(), payload.revPitch());
        // Persist pitches to disk
        Path worldDir = server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds").resolve(senderUuid.toString());
        try {
            Files.createDirectories(worldDir);
            Files.writeString(worldDir.resolve("helpcall_pitch.txt"), String.valueOf(payload.helpPitch()));
            // Both files are rewritten every time, with the same text format storeSoundChunk uses.
            Files.writeString(worldDir.resolve("revival_pitch.txt"), String.valueOf(payload.revPitch()));
        } catch (Exception ignored) {}
        PlayerPitchPayload pitchPayload = new PlayerPitchPayload(senderUuid, payload.helpPitch(), payload.revPitch());
        // Every online player, the sender included, is told the new pitches.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, pitchPayload);
        }
    }

    private void sendSoundToAll(MinecraftServer server, byte[] bytes, UUID playerUuid,
                                 boolean isHelpCall, String format, float pitch) {
        // Each target gets its own full chunk stream, so the bytes are sliced again for every
        // player.
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            sendSoundToPlayer(target, bytes, playerUuid, isHelpCall, format, pitch);
        }
    }

    private static void sendSoundToPlayer(ServerPlayer target, byte[] bytes, UUID playerUuid,
                                           boolean isHelpCall, String format, float pitch) {
        // The count rounds up, so the last chunk holds the remainder. With chunk size S, a sound
        // of 2S+1 bytes gives 3 chunks, and the last one is 1 byte. An empty array gives 0 chunks
        // and sends nothing.
        int totalChunks = (int) Math.ceil(bytes.length / (double) SOUND_CHUNK_SIZE);
        for (int i = 0; i < totalChunks; i++) {
            int start = i * SOUND_CHUNK_SIZE;
            int end = Math.min(start + SOUND_CHUNK_SIZE, bytes.length);
            // Each slice is a new array, so no payload shares memory with the source bytes or with
            // another payload.
            byte[] slice = new byte[end - start];
            System.arraycopy(bytes, start, slice, 0, slice.length);
            // Each chunk carries its index and the total, the same fields storeSoundChunk uses to
            // reassemble uploads.
            PacketDistributor.sendToPlayer(target, new SoundChunkPayload(
                    playerUuid, isHelpCall, format, pitch, i, totalChunks, slice));
        }
    }

    /**
     * Every entry must be non-null; storeSoundChunk only calls this after checking all slots.
     */
    private static byte[] concatChunks(byte[][] chunks) {
        int total = 0;
        // The first pass sums the lengths so the output is allocated once at its exact size.
        for (byte[] c : chunks) total += c.length;
        byte[] out = new byte[total];
        int pos = 0;
        // Chunks are copied in index order, which rebuilds the bytes in the order they were split.
        for (byte[] c : chunks) {
            System.arraycopy(c, 0, out, pos, c.length);
            pos += c.length;
        }
        return out;
    }
}
