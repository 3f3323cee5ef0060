/*
 * Plays custom per-player help and revival sounds on the client through OpenAL, keyed by player
 * UUID. cacheSound stores the raw audio bytes and their declared format. It decodes them to a mono
 * 16-bit OpenAL buffer right away, or on a later client tick once the sound manager exists.
 * playHelpAt and playRevivalAt start one positional source per UUID from that buffer. When no
 * buffer or source can be made, they fall back to a registered Minecraft sound event. A tick
 * listener, installed once by registerListener, prunes finished sources, retries pending decodes
 * and moves each live source to its player's current position with a distance-based gain.
 */
package com.brarazo.notenoughrevives.client.sound;

import com.brarazo.notenoughrevives.NotEnoughRevives;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.openal.AL10.*;

/**
 * All state is static, and every method works on the shared maps below, which hold help and
 * revival data in parallel sets under the same UUID.
 */
public final class NERSoundEngine {

    /**
     * Decoded OpenAL buffer ids per UUID; an id is stored only when positive, and replacing or
     * clearing an entry deletes the old OpenAL buffer.
     */
    private static final Map<UUID, Integer> helpBufferIds = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> revivalBufferIds = new ConcurrentHashMap<>();
    /**
     * Raw encoded bytes are kept so loadBuffer or reloadBuffers can build the buffer later when
     * decoding was not possible at cache time.
     */
    private static final Map<UUID, byte[]> helpBytes = new ConcurrentHashMap<>();
    private static final Map<UUID, byte[]> revivalBytes = new ConcurrentHashMap<>();
    /**
     * Declared format strings, used by detectFormat only when the byte signature is not
     * recognised.
     */
    private static final Map<UUID, String> helpFormats = new ConcurrentHashMap<>();
    private static final Map<UUID, String> revivalFormats = new ConcurrentHashMap<>();

    /**
     * Set when a cached sound could not be decoded yet; the tick listener clears it and calls
     * reloadBuffers once isSoundReady returns true.
     */
    private static boolean buffersPending = false;

    /**
     * Live help sources: OpenAL source id, last known position and audible range, looked up
     * together by UUID.
     */
    private static final Map<UUID, Integer> helpSourceIds = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> helpSourcePositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> helpSourceRanges = new ConcurrentHashMap<>();

    /**
     * Live revival sources, kept the same way as the help maps.
     */
    private static final Map<UUID, Integer> revivalSourceIds = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> revivalSourcePositions = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> revivalSourceRanges = new ConcurrentHashMap<>();

    /**
     * Makes registerListener idempotent so repeated calls add only one tick listener.
     */
    private static boolean listenerRegistered = false;

    public static void registerListener() {
        if (listenerRegistered) return;
        listenerRegistered = true;
        // Each post-tick runs in order: prune finished sources first so updateSources never
        // touches a deleted id, then build pending buffers, then reposition what remains.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            pruneStaleSources(revivalSourceIds, revivalSourcePositions);
            pruneStaleSources(helpSourceIds, helpSourcePositions);
            if (buffersPending && isSoundReady()) {
                // The flag is cleared before reloading, so a sound that fails to decode again is
                // only retried after another cacheSound sets it.
                buffersPending = false;
                reloadBuffers();
            }
            updateSources(Minecraft.getInstance());
        });
    }

    /** Удаляет OpenAL источники которые перестали играть без нашего уведомления */
    private static void pruneStaleSources(Map<UUID, Integer> srcMap, Map<UUID, Vec3> posMap) {
        // An explicit iterator lets entries be removed while walking the map.
        Iterator<Map.Entry<UUID, Integer>> it = srcMap.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            try {
                int state = alGetSourcei(entry.getValue(), AL_SOURCE_STATE);
                // Sources are never looped, so any state other than AL_PLAYING is treated as a
                // finished clip; the source is deleted and its position entry dropped.
                if (state != AL_PLAYING) {
                    alDeleteSources(entry.getValue());
                    posMap.remove(entry.getKey());
                    it.remove();
                }
            } catch (Exception ignored) {
                // If querying the source throws, the entry is dropped without trying to delete the
                // OpenAL source.
                posMap.remove(entry.getKey());
                it.remove();
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // LOOP: обновляем позицию OpenAL источника
    // ══════════════════════════════════════════════════════════════════

    private static void updateSources(Minecraft mc) {
        // Without a world or local player nothing is updated, and sources keep their last position
        // and gain. Distances are measured from the listener's eye position.
        if (mc.level == null || mc.player == null) return;
        Vec3 listenerPos = mc.player.getEyePosition();

        updateSourceGroup(mc, helpSourceIds, helpSourcePositions, helpSourceRanges, listenerPos);
        updateSourceGroup(mc, revivalSourceIds, revivalSourcePositions, revivalSourceRanges, listenerPos);
    }

    private static void updateSourceGroup(Minecraft mc,
                                          Map<UUID, Integer> srcMap,
                                          Map<UUID, Vec3> posMap,
                                          Map<UUID, Float> rangeMap,
                                          Vec3 listenerPos) {
        // копируем ключи чтобы безопасно удалять во время итерации
        for (Map.Entry<UUID, Integer> entry : new HashMap<>(srcMap).entrySet()) {
            UUID uuid = entry.getKey();
            int sourceId = entry.getValue();
            // A missing range falls back to 50 blocks.
            float range = rangeMap.getOrDefault(uuid, 50.0f);

            // When the player is no longer in the level, the stored position keeps the sound where
            // they were last seen.
            Vec3 newPos = findPlayerPosition(mc, uuid);
            if (newPos == null) {
                // Если игрока больше нет, используем сохранённую последнюю позицию или гасим
                newPos = posMap.get(uuid);
            }

            // The source is deleted only when there is neither a live nor a stored position.
            if (newPos == null) {
                deleteSource(sourceId);
                srcMap.remove(uuid);
                rangeMap.remove(uuid);
                continue;
            }

            posMap.put(uuid, newPos);

            float dist = (float) listenerPos.distanceTo(newPos);
            
            // Вне радиуса слышимости гасим источник
            if (dist >= range) {
                deleteSource(sourceId);
                srcMap.remove(uuid);
                posMap.remove(uuid);
                rangeMap.remove(uuid);
                continue;
            }

            // Example: range 20 and distance 10 give t = 0.5 and gain 1 − 0.25 = 0.75, sent to
            // OpenAL as 1.125.
            float t = dist / range;
            // Квадратичное затухание (по краям хвост)
            float gain = Math.max(0f, 1f - t * t);
            // Домножаем gain, чтобы он был громким
            try {
                alSource3f(sourceId, AL_POSITION,
                        (float) newPos.x, (float) newPos.y, (float) newPos.z);
                alSourcef(sourceId, AL_GAIN, gain * 1.5f);
                // A rolloff of 0 switches off OpenAL's own distance attenuation, so this curve is
                // the only falloff.
                alSourcef(sourceId, AL_ROLLOFF_FACTOR, 0f);
            } catch (Exception ignored) {}
        }
    }

    /** Возвращает актуальную позицию игрока по UUID */
    private static Vec3 findPlayerPosition(Minecraft mc, UUID targetUUID) {
        // The local player is checked first, then every player in the level. It returns the entity
        // position, not the eye position, or null when the UUID is not found.
        if (mc.player != null && mc.player.getUUID().equals(targetUUID)) {
            return mc.player.position();
        }
        if (mc.level == null) return null;
        for (AbstractClientPlayer player : mc.level.players()) {
            if (player.getUUID().equals(targetUUID)) {
                return player.position();
            }
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════
    // ПУБЛИЧНЫЙ API
    // ══════════════════════════════════════════════════════════════════

    public static void cacheSound(UUID uuid, boolean isHelp, String format, byte[] data, float pitch) {
        // Replaces any earlier sound of the same kind for this UUID. It stores the bytes and
        // format, deletes the old buffer, then decodes now if the sound manager exists or defers
        // otherwise. A failed decode also sets buffersPending, so the next tick tries
        // reloadBuffers once more. Any Throwable is only logged.
        try {
            // Null or empty data is ignored, leaving any earlier cached sound for this UUID
            // untouched.
            if (data == null || data.length == 0) return;

            Map<UUID, byte[]> bytesMap = isHelp ? helpBytes : revivalBytes;
            Map<UUID, String> fmtMap   = isHelp ? helpFormats : revivalFormats;
            Map<UUID, Integer> bufMap  = isHelp ? helpBufferIds : revivalBufferIds;

            bytesMap.put(uuid, data);
            fmtMap.put(uuid, format);

            // The old buffer is removed before decoding, so a failed decode leaves no buffer, and
            // play calls use the fallback sound until a decode succeeds.
            Integer old = bufMap.remove(uuid);
            if (old != null) deleteBuffer(old);

            if (isSoundReady()) {
                int b = decodeAudio(data, format);
                if (b > 0) {
                    bufMap.put(uuid, b);
                } else {
                    buffersPending = true;
                }
            } else {
                buffersPending = true;
            }

            NotEnoughRevives.logger.info("NER: cached {} for {} ({} bytes)",
                    isHelp ? "HELP" : "REVIVAL", uuid, data.length);
        } catch (Throwable t) {
            NotEnoughRevives.logger.error("NER: cache failed", t);
        }
    }

    /** Сбрасывает кэш звука локального игрока */
    public static void clearPlayerCache(boolean isHelp) {
        // Only the local player's entry is cleared, and sources already playing are not stopped.
        var mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        UUID uuid = mc.player.getUUID();

        if (isHelp) {
            helpBytes.remove(uuid);
            helpFormats.remove(uuid);
            Integer b = helpBufferIds.remove(uuid);
            if (b != null) deleteBuffer(b);
        } else {
            revivalBytes.remove(uuid);
            revivalFormats.remove(uuid);
            Integer b = revivalBufferIds.remove(uuid);
            if (b != null) deleteBuffer(b);
        }
    }

    public static void playHelpAt(UUID uuid, Vec3 origin, float pitch, float range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;

        // Range is checked against the listener's eye position before any decoding. A sound out of
        // range is skipped entirely, with no fallback either.
        float dist = (float) mc.player.getEyePosition().distanceTo(origin);
        if (dist >= range) return;

        // Если этот UUID уже звучит то не перезапускаем
        if (helpSourceIds.containsKey(uuid)) return;

        // Decodes lazily from the cached bytes if no buffer exists yet.
        loadBuffer(uuid, true);
        Integer buffer = helpBufferIds.get(uuid);
        if (buffer != null && buffer > 0) {
            int sid = createPositionalSource(buffer, origin, pitch, dist, range);
            if (sid > 0) {
                helpSourceIds.put(uuid, sid);
                helpSourcePositions.put(uuid, origin);
                helpSourceRanges.put(uuid, range);
                return;
            }
        }
        // Reached when there is no buffer or no source could be created, including when the sound
        // manager is not ready.
        playFallbackSound(NotEnoughRevives.helpCallSound.get(), origin, pitch);
    }

    public static void playRevivalAt(UUID uuid, Vec3 origin, float pitch, float range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;

        float dist = (float) mc.player.getEyePosition().distanceTo(origin);
        if (dist >= range) return;

        loadBuffer(uuid, false);
        Integer buffer = revivalBufferIds.get(uuid);
        // The old source is only replaced once a usable buffer exists; otherwise it keeps playing
        // alongside the fallback.
        if (buffer != null && buffer > 0) {
            // Останавливаем предыдущий источник этого UUID перед перезапуском
            Integer old = revivalSourceIds.remove(uuid);
            if (old != null) deleteSource(old);

            int sid = createPositionalSource(buffer, origin, pitch, dist, range);
            if (sid > 0) {
                revivalSourceIds.put(uuid, sid);
                revivalSourcePositions.put(uuid, origin);
                revivalSourceRanges.put(uuid, range);
                return;
            }
        }
        playFallbackSound(NotEnoughRevives.revivalSound.get(), origin, pitch);
    }

    public static void removeHelpSource(UUID uuid) {
        // Removes the source and its position and range, whether or not it was still playing.
        Integer sid = helpSourceIds.remove(uuid);
        if (sid != null) deleteSource(sid);
        helpSourcePositions.remove(uuid);
        helpSourceRanges.remove(uuid);
    }

    public static void stopAllSounds(String reason) {
        // Deletes every OpenAL source of both kinds, then stops the fallback sound events in the
        // PLAYERS category. Buffers and cached bytes survive, so later plays need no new decode.
        helpSourceIds.forEach((u, s) -> deleteSource(s));
        helpSourceIds.clear();
        helpSourcePositions.clear();
        helpSourceRanges.clear();

        revivalSourceIds.forEach((u, s) -> deleteSource(s));
        revivalSourceIds.clear();
        revivalSourcePositions.clear();
        revivalSourceRanges.clear();
        
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getSoundManager() != null) {
            mc.getSoundManager().stop(NotEnoughRevives.helpCallSoundId, SoundSource.PLAYERS);
            mc.getSoundManager().stop(NotEnoughRevives.revivalSoundId, SoundSource.PLAYERS);
        }
    }

    public static void clearAll() {
        // Sources are stopped before buffers are deleted, so no source is still attached to a
        // buffer being freed.
        stopAllSounds(null);
        helpBufferIds.forEach((u, b) -> deleteBuffer(b));
        helpBufferIds.clear();
        revivalBufferIds.forEach((u, b) -> deleteBuffer(b));
        revivalBufferIds.clear();
        helpBytes.clear();
        helpFormats.clear();
        revivalBytes.clear();
        revivalFormats.clear();
        buffersPending = false;
    }

    // ══════════════════════════════════════════════════════════════════
    // ПРИВАТНЫЕ МЕТОДЫ OPENAL
    // ══════════════════════════════════════════════════════════════════

    private static int createPositionalSource(int buffer, Vec3 origin, float pitch, float dist, float range) {
        // Returns −1 when sound is not ready or no source id was generated; callers then use the
        // fallback sound.
        if (!isSoundReady()) return -1;
        int sourceId = alGenSources();
        if (sourceId <= 0) return -1;
            
        // Same quadratic curve as updateSourceGroup, so the first tick does not jump in volume.
        // Example: distance 0 gives gain 1, sent as 1.5.
        float volT = dist / range;
        float gain = Math.max(0f, 1f - volT * volT);
            
        alSourcei(sourceId, AL_BUFFER, buffer);
        // The pitch is floored at 0.1 so a zero or negative value cannot stop playback. Loudness
        // comes only from the distance curve.
        alSourcef(sourceId, AL_PITCH, Math.max(0.1f, pitch));
        alSourcef(sourceId, AL_GAIN, gain * 1.5f);
        alSourcei(sourceId, AL_LOOPING, AL_FALSE);
        // Positions are world coordinates, not relative to the listener.
        alSourcei(sourceId, AL_SOURCE_RELATIVE, AL_FALSE);
        alSource3f(sourceId, AL_POSITION, (float) origin.x, (float) origin.y, (float) origin.z);
        alSourcef(sourceId, AL_ROLLOFF_FACTOR, 0f);
        alSourcePlay(sourceId);
        return sourceId;
    }

    private static void loadBuffer(UUID uuid, boolean isHelp) {
        Map<UUID, Integer> bufMap = isHelp ? helpBufferIds : revivalBufferIds;
        // Does nothing if a buffer already exists, sound is not ready or no bytes are cached. A
        // failed decode leaves the map without an entry.
        if (bufMap.containsKey(uuid)) return;
        if (!isSoundReady()) return;
        byte[] data = (isHelp ? helpBytes : revivalBytes).get(uuid);
        String fmt  = (isHelp ? helpFormats : revivalFormats).get(uuid);
        if (data == null || fmt == null) return;
        int b = decodeAudio(data, fmt);
        if (b > 0) bufMap.put(uuid, b);
    }

    private static boolean isSoundReady() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Readiness only means the Minecraft instance and its sound manager exist; any
            // exception counts as not ready.
            return mc != null && mc.getSoundManager() != null;
        } catch (Exception e) { return false; }
    }

    private static void playFallbackSound(SoundEvent sound, Vec3 pos, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // The level is needed for the random source passed to the sound instance.
        if (mc == null || mc.level == null) return;
        // Fallback звук играем с полной громкостью и заданной высотой тона
        mc.getSoundManager().play(new SimpleSoundInstance(
                sound, SoundSource.PLAYERS, 1.0f, pitch,
                mc.level.getRandom(),
                (float) pos.x, (float) pos.y, (float) pos.z));
    }

    private static void deleteSource(int sid) {
        try {
            // The source is stopped before deletion, and errors such as an invalid id are ignored.
            alSourceStop(sid);
            alDeleteSources(sid);
        } catch (Exception ignored) {}
    }

    private static void deleteBuffer(int buf) {
        // Non-positive ids are never valid buffers here, so they are skipped.
        if (buf <= 0) return;
        try { alDeleteBuffers(buf); } catch (Exception ignored) {}
    }

    private static void reloadBuffers() {
        // Only UUIDs without a buffer are decoded. Keys are copied first so cacheSound running
        // meanwhile cannot disturb the loop.
        for (UUID uuid : new ArrayList<>(helpBytes.keySet())) {
            if (helpBufferIds.containsKey(uuid)) continue;
            byte[] data = helpBytes.get(uuid);
            String fmt  = helpFormats.get(uuid);
            if (data != null && fmt != null) {
                int b = decodeAudio(data, fmt);
                if (b > 0) helpBufferIds.put(uuid, b);
            }
        }
        for (UUID uuid : new ArrayList<>(revivalBytes.keySet())) {
            if (revivalBufferIds.containsKey(uuid)) continue;
            byte[] data = revivalBytes.get(uuid);
            String fmt  = revivalFormats.get(uuid);
            if (data != null && fmt != null) {
                int b = decodeAudio(data, fmt);
                if (b > 0) revivalBufferIds.put(uuid, b);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // ДЕКОДЕРЫ
    // ══════════════════════════════════════════════════════════════════

    private static int decodeAudio(byte[] audioBytes, String declaredFormat) {
        // Returns a positive buffer id or −1. Any Throwable, including overflow from the exact
        // arithmetic in the decoders, is logged as a warning and becomes −1.
        String fmt = detectFormat(audioBytes, declaredFormat);
        try {
            return switch (fmt) {
                case "ogg" -> decodeOgg(audioBytes);
                case "wav" -> decodeWav(audioBytes);
                case "mp3" -> decodeMp3(audioBytes);
                default -> { NotEnoughRevives.logger.warn("NER: unknown audio format ({}/{})", declaredFormat, fmt); yield -1; }
            };
        } catch (Throwable t) {
            NotEnoughRevives.logger.warn("NER: decode failed ({}/{}): {}", declaredFormat, fmt, t.getMessage());
            return -1;
        }
    }

    /** Определяет формат по сигнатуре файла, иначе по заявленному формату */
    private static String detectFormat(byte[] data, String declared) {
        // The byte signature wins over the declared format. Example: declared "wav" with bytes
        // starting "OggS" decodes as Ogg.
        if (data.length >= 4) {
            if (data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S') return "ogg";
            if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') return "wav";
            if (data[0] == 'I' && data[1] == 'D' && data[2] == '3') return "mp3";
            // 0xFF followed by a byte with its top three bits set is an MPEG frame sync, which
            // catches MP3 files with no ID3 tag.
            if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0) return "mp3";
        }
        if (declared != null) {
            // The declared format is compared case-insensitively; null or any other value yields
            // "unknown".
            return switch (declared.toLowerCase()) {
                case "ogg" -> "ogg";
                case "wav" -> "wav";
                case "mp3" -> "mp3";
                default -> "unknown";
            };
        }
        return "unknown";
    }

    private static int decodeOgg(byte[] data) throws Exception {
        // stb_vorbis reads from native memory, so the bytes are copied off-heap; the outer finally
        // frees them on every path.
        ByteBuffer buf = MemoryUtil.memAlloc(data.length);
        try {
            buf.put(data).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                long handle = STBVorbis.stb_vorbis_open_memory(buf, error, null);
                // A zero handle means opening failed, and the stb error code is included in the
                // message.
                if (handle == 0) throw new Exception("stb_vorbis_open error=" + error.get(0));
                try {
                    STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                    STBVorbis.stb_vorbis_get_info(handle, info);
                    int channels = info.channels();
                    int rate = info.sample_rate();
                    if (channels <= 0) throw new Exception("Invalid OGG channel count: " + channels);
                    // The stream length is only used to reject empty files; decoding itself loops
                    // until stb returns no more frames.
                    int totalFrames = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
                    if (totalFrames <= 0) throw new Exception("0 samples in OGG");
                    int chunkFrames = 4096;
                    // One chunk holds 4096 frames of all channels; multiplyExact throws instead of
                    // wrapping on an absurd channel count.
                    ShortBuffer out = MemoryUtil.memAllocShort(Math.multiplyExact(chunkFrames, channels));
                    try {
                        List<short[]> chunks = new ArrayList<>();
                        int totalDecoded = 0;
                        while (true) {
                            out.clear();
                            // The return value is frames per channel, and each frame is averaged
                            // across channels. Example: stereo 1000 and −3 becomes 997 / 2 = 498.
                            int decoded = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, out);
                            if (decoded <= 0) break;
                            short[] mono = new short[decoded];
                            if (channels == 1) {
                                for (int i = 0; i < decoded; i++) mono[i] = out.get(i);
                            } else {
                                for (int i = 0; i < decoded; i++) {
                                    int sum = 0;
                                    for (int ch = 0; ch < channels; ch++) sum += out.get(i * channels + ch);
                                    mono[i] = (short)(sum / channels);
                                }
                            }
                            chunks.add(mono);
                            totalDecoded = Math.addExact(totalDecoded, decoded);
                        }
                        if (totalDecoded <= 0) throw new Exception("stb_vorbis decoded 0 frames");
                        short[] pcmMono = new short[totalDecoded];
                        int pos = 0;
                        // Chunks are joined in decode order into one array sized by the running
                        // total.
                        for (short[] c : chunks) { System.arraycopy(c, 0, pcmMono, pos, c.length); pos += c.length; }
                        return uploadBuffer(pcmMono, rate);
                    } finally {
                        MemoryUtil.memFree(out);
                    }
                } finally {
                    STBVorbis.stb_vorbis_close(handle);
                }
            }
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    private static int decodeWav(byte[] data) throws Exception {
        // RIFF fields are little-endian.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // At least 44 bytes are required before any parsing starts.
        if (bb.remaining() < 44) throw new Exception("WAV too short");
        bb.position(0);
        if (bb.getInt() != 0x46464952) throw new Exception("Not RIFF");
        // Skips the overall RIFF size field.
        bb.getInt();
        if (bb.getInt() != 0x45564157) throw new Exception("Not WAVE");

        int channels = 0, sampleRate = 0, bitsPerSample = 0, audioFormat = 0;
        byte[] dataChunk = null;

        // Walks chunks, each an id and size followed by the body. The size is clamped to what
        // remains, so a truncated data chunk is read partially. A negative size stops the walk.
        while (bb.remaining() >= 8) {
            int chunkId = bb.getInt();
            int chunkSize = bb.getInt();
            if (chunkSize < 0) break;
            int actualSize = Math.min(chunkSize, bb.remaining());
            int chunkStart = bb.position();
            // Reads format code, channel count and sample rate, skips the next two fields, then
            // reads bits per sample. Only codes 1 (integer PCM) and 3 (IEEE float) are accepted.
            if (chunkId == 0x20746D66) {
                audioFormat = bb.getShort() & 0xFFFF;
                channels = bb.getShort() & 0xFFFF;
                sampleRate = bb.getInt();
                bb.getInt(); bb.getShort();
                bitsPerSample = bb.getShort() & 0xFFFF;
                if (audioFormat != 1 && audioFormat != 3) throw new Exception("Unsupported WAV format: " + audioFormat);
            } else if (chunkId == 0x61746164) {
                dataChunk = new byte[actualSize];
                bb.get(dataChunk);
            }
            // Jumps to the chunk end however much was read. Odd-sized chunks are followed by one
            // pad byte, which is skipped.
            bb.position(chunkStart + actualSize);
            if (actualSize % 2 != 0 && bb.remaining() > 0) bb.get();
        }

        // Both a format chunk and a data chunk are required; a later data chunk replaces an
        // earlier one.
        if (dataChunk == null || channels == 0 || sampleRate == 0) throw new Exception("Incomplete WAV");

        short[] pcmMono;
        if (audioFormat == 3) {
            // Float samples are scaled by 32767 and clamped. Example: 0.5 becomes 16383, and 1.2
            // becomes 39320, clamped to 32767.
            int samplesCount = dataChunk.length / (bitsPerSample / 8);
            short[] pcm = new short[samplesCount];
            ByteBuffer fb = ByteBuffer.wrap(dataChunk).order(ByteOrder.LITTLE_ENDIAN);
            if      (bitsPerSample == 32) for (int i = 0; i < samplesCount; i++) pcm[i] = (short) Math.max(-32768, Math.min(32767, (int)(fb.getFloat()  * 32767f)));
            else if (bitsPerSample == 64) for (int i = 0; i < samplesCount; i++) pcm[i] = (short) Math.max(-32768, Math.min(32767, (int)(fb.getDouble() * 32767)));
            else throw new Exception("Unsupported float bit depth: " + bitsPerSample);
            pcmMono = channels == 1 ? pcm : mixToMono16(pcm, channels);
        } else if (bitsPerSample == 16) {
            ShortBuffer sb = ByteBuffer.wrap(dataChunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] pcm = new short[sb.remaining()]; sb.get(pcm);
            pcmMono = channels == 1 ? pcm : mixToMono16(pcm, channels);
        } else if (bitsPerSample == 8) {
            short[] pcm = new short[dataChunk.length];
            // 8-bit samples are unsigned around 128 and are shifted into 16-bit range. Example:
            // 255 becomes 32512, and 0 becomes −32768.
            for (int i = 0; i < dataChunk.length; i++) pcm[i] = (short)(((dataChunk[i] & 0xFF) - 128) << 8);
            pcmMono = channels == 1 ? pcm : mixToMono16(pcm, channels);
        } else if (bitsPerSample == 24) {
            int samplesCount = dataChunk.length / 3;
            short[] pcm = new short[samplesCount];
            for (int i = 0; i < samplesCount; i++) {
                // The low bytes are masked, but the top byte stays signed so the value
                // sign-extends; shifting right by 8 keeps the upper 16 bits. Example: bytes 00 00
                // 80 give −32768.
                int b0 = dataChunk[i*3]   & 0xFF, b1 = dataChunk[i*3+1] & 0xFF, b2 = dataChunk[i*3+2];
                pcm[i] = (short)((b2 << 16 | b1 << 8 | b0) >> 8);
            }
            pcmMono = channels == 1 ? pcm : mixToMono16(pcm, channels);
        } else if (bitsPerSample == 32) {
            int samplesCount = dataChunk.length / 4;
            short[] pcm = new short[samplesCount];
            ByteBuffer ib = ByteBuffer.wrap(dataChunk).order(ByteOrder.LITTLE_ENDIAN);
            // 32-bit integer samples keep their upper 16 bits.
            for (int i = 0; i < samplesCount; i++) pcm[i] = (short)(ib.getInt() >> 16);
            pcmMono = channels == 1 ? pcm : mixToMono16(pcm, channels);
        } else throw new Exception("Unsupported WAV bit depth: " + bitsPerSample);

        return uploadBuffer(pcmMono, sampleRate);
    }

    private static int decodeMp3(byte[] data) throws Exception {
        Bitstream bs = new Bitstream(new ByteArrayInputStream(data));
        Decoder dec = new Decoder();
        List<short[]> chunks = new ArrayList<>();
        // These defaults apply only if no frame is read; otherwise the last frame's rate and mode
        // are used.
        int totalSamples = 0, sampleRate = 44100, channels = 1;
        Header header;
        try {
            while ((header = bs.readFrame()) != null) {
                sampleRate = header.frequency();
                // Any mode other than single channel is treated as two interleaved channels.
                channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
                SampleBuffer sb = (SampleBuffer) dec.decodeFrame(header, bs);
                short[] raw = sb.getBuffer(); int len = sb.getBufferLength();
                // Only the valid length is copied, giving each chunk its own array.
                short[] copy = new short[len]; System.arraycopy(raw, 0, copy, 0, len);
                chunks.add(copy); totalSamples = Math.addExact(totalSamples, len); bs.closeFrame();
            }
        } catch (Exception e) { if (totalSamples == 0) throw e; }
        finally { try { bs.close(); } catch (Exception ignored) {} }
        if (totalSamples == 0) throw new Exception("MP3: 0 samples decoded");
        short[] stereo = new short[totalSamples]; int pos = 0;
        for (short[] c : chunks) { System.arraycopy(c, 0, stereo, pos, c.length); pos += c.length; }
        short[] mono = channels == 1 ? stereo : mixToMono16(stereo, channels);
        return uploadBuffer(mono, sampleRate);
    }

    private static short[] mixToMono16(short[] pcm, int channels) {
        if (channels <= 1) return pcm;
        // Averages interleaved frames, and trailing samples that do not fill a whole frame are
        // dropped. Example: 5 samples in 2 channels give 2 frames.
        int frames = pcm.length / channels;
        short[] out = new short[frames];
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int ch = 0; ch < channels; ch++) sum += pcm[i * channels + ch];
            out[i] = (short)(sum / channels);
        }
        return out;
    }

    private static int uploadBuffer(short[] pcm, int sampleRate) {
        // Every decoder ends here, so each buffer is mono 16-bit at the source's sample rate.
        // Exceptions thrown here become −1 in decodeAudio.
        if (pcm.length == 0) throw new IllegalArgumentException("empty PCM");
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.asShortBuffer().put(pcm); byteBuffer.limit(pcm.length * 2);
        int bufId = alGenBuffers();
        if (bufId <= 0) throw new RuntimeException("alGenBuffers=" + bufId);
        alBufferData(bufId, AL_FORMAT_MONO16, byteBuffer.asShortBuffer(), sampleRate);
        return bufId;
    }
}
