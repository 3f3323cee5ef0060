/*
 * Tests the custom help and revival sounds: the config screen opened with L, its pitch and glow
 * buttons, and dropping audio files onto the window. They also cover the server saving each
 * player's sound and pitch under the world folder and sharing them, and the client's OpenAL
 * playback. Dropped or uploaded files travel as SoundChunkPayload pieces of at most 32768 bytes,
 * and a PlayHelpSoundPayload then asks a client to play them. The tests follow the chosen sound
 * through NERSoundEngine by reading its private map of player UUID to OpenAL source. A help source
 * exists only while the caller is within range and the sound decoded; otherwise the vanilla help
 * sound may play instead.
 */
package com.brarazo.notenoughrevives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarazo.notenoughrevives.client.gui.SoundConfigScreen;
import com.brarazo.notenoughrevives.client.sound.NERSoundEngine;
import com.brarazo.notenoughrevives.config.NERClientSoundConfig;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.manager.KnockedManager;
import com.brarazo.notenoughrevives.network.payload.CallForHelpPayload;
import com.brarazo.notenoughrevives.network.payload.PlayHelpSoundPayload;
import com.brarazo.notenoughrevives.network.payload.PlayerPitchPayload;
import com.brarazo.notenoughrevives.network.payload.SoundChunkPayload;
import com.brarazo.notenoughrevives.network.payload.StopHelpSoundPayload;

import host.Launcher;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.openal.AL10;

class SoundTest extends GameTestBase {

    /** A WAV of the given sample format (1 integer, 3 float) holding frames of a steady value. */
    static byte[] wav(int format, int bits, int channels, int rate, int frames) {
        // Bytes of sample data, e.g. 40000 frames of 16-bit mono give 40000 × 1 × 16 / 8 = 80000.
        int dataSize = frames * channels * bits / 8;
        // A 44-byte header is followed by the data. The RIFF size written next is the file size
        // minus the 8 bytes of "RIFF" and that size field.
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) format).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits)
                .put("data".getBytes()).putInt(dataSize);
        // Fills each data byte with a repeating pattern of 64 to 70.
        for (int i = 0; i < dataSize; i++) b.put((byte) (i % 7 + 64));
        return b.array();
    }

    private SoundConfigScreen openScreen() {
        // L is the mod's sound-config key. The cast fails if the key did not open the screen.
        Launcher.pressKey(GLFW.GLFW_KEY_L);
        Launcher.tick(1);
        return (SoundConfigScreen) Launcher.client().screen;
    }

    private void clickButton(int index) {
        // Buttons are picked by their index among the screen's children and clicked at their
        // centre. The click must be handled, or the assertion fails.
        AbstractWidget b = (AbstractWidget) Launcher.client().screen.children().get(index);
        assertTrue(Launcher.click(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0));
    }

    private static List<String> texts(GuiGraphics g) {
        return g.texts.stream().map(GuiGraphics.Text::text).toList();
    }

    @SuppressWarnings("unchecked")
    private static Integer helpSource(UUID uuid) throws Exception {
        // helpSourceIds is private and static, so it is read by reflection. The result is null
        // when the engine holds no source for that player.
        Field f = NERSoundEngine.class.getDeclaredField("helpSourceIds");
        f.setAccessible(true);
        return ((Map<UUID, Integer>) f.get(null)).get(uuid);
    }

    /** The server sends a player's sound to Alice in chunks, then asks her client to play it. */
    private void sendSoundAndPlay(UUID owner, String ext, byte[] bytes, double x) {
        // Chunk count rounded up, e.g. a 32044-byte WAV (16000 16-bit mono frames) is 1 chunk, and
        // 80044 bytes are 3.
        int total = (bytes.length + 32767) / 32768;
        for (int i = 0; i < total; i++) {
            // Every chunk is 32768 bytes except the last, which takes what remains.
            byte[] part = java.util.Arrays.copyOfRange(bytes, i * 32768, Math.min(bytes.length, (i + 1) * 32768));
            PacketDistributor.sendToPlayer(alice, new SoundChunkPayload(owner, true, ext, 1.0f, i, total, part));
        }
        // Plays at pitch 1.25 with a 32-block radius at (x, 64, 0.5), so x alone sets the distance
        // from Alice.
        PacketDistributor.sendToPlayer(alice, new PlayHelpSoundPayload(owner, x, 64, 0.5, 1.25f, 32.0f));
        Launcher.tick(1);
    }

    @Test
    void keyOpensScreenOverTheOpenOneAndEscapeReturns() throws Exception {
        long window = Launcher.client().getWindow().getWindow();
        // A callback of the test's own is installed first, so the test can check it comes back
        // after the screen closes.
        GLFWDropCallback before = GLFWDropCallback.create((w, count, names) -> { });
        GLFW.glfwSetDropCallback(window, before);
        Screen parent = new Screen(Component.literal("Pause")) {};
        Launcher.client().setScreen(parent);
        openScreen();
        GuiGraphics g = Launcher.frame();
        // The screen draws 15 distinct textures, and none of them is missing.
        assertEquals(15, g.blits.stream().map(GuiGraphics.Blit::texture).distinct().count());
        assertTrue(g.blits.stream().noneMatch(GuiGraphics.Blit::missing));
        // Two pitch labels read 1.0 and two sound-name labels read none, so both sounds start at
        // their defaults.
        assertEquals(2, texts(g).stream().filter("1.0"::equals).count());
        assertEquals(2, texts(g).stream().filter("none"::equals).count());

        NERConfig.get().glowColour = "GOLD";
        NERClientSoundConfig.get().helpCallPitch = 2.0f;
        // Escape saves both config files and returns to the screen that was open before.
        Launcher.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertSame(parent, Launcher.client().screen);
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives.json")).contains("GOLD"));
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives_sounds.json")).contains("2.0"));
        // Setting a null callback returns the one in place, which must be the callback from before
        // the screen opened. It is freed afterward because the test created it.
        assertEquals(before.address(), GLFW.glfwSetDropCallback(window, null).address(), "the callback from before the screen is back");
        before.free();
    }

    @Test
    void reinitialisedScreenPutsBackTheCallbackFromBeforeItOpened() {
        long window = Launcher.client().getWindow().getWindow();
        GLFWDropCallback before = GLFWDropCallback.create((w, count, names) -> { });
        GLFW.glfwSetDropCallback(window, before);
        // Setting the open screen again runs its init a second time. The callback restored on
        // Escape must still be the one from before the first open, not the screen's own.
        Launcher.client().setScreen(openScreen());
        Launcher.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(Launcher.client().screen);
        assertEquals(before.address(), GLFW.glfwSetDropCallback(window, null).address());
        before.free();
    }

    @Test
    void pitchButtonsClampSaveAndSync() throws Exception {
        ServerPlayer bob = Launcher.join("Bob");
        openScreen();
        // Button 1 raises the help pitch by 0.1: three clicks take 1.0 to 1.3. Button 3 lowers the
        // revival pitch, and twelve clicks stop at the floor of 0.1 instead of going below it.
        for (int i = 0; i < 3; i++) clickButton(1);
        for (int i = 0; i < 12; i++) clickButton(3);
        assertTrue(texts(Launcher.frame()).containsAll(List.of("1.3", "0.1")));
        assertEquals(1.3f, NERClientSoundConfig.get().helpCallPitch);
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("not_enough_revives_sounds.json")).contains("0.1"));
        // One tick lets the server write the synced pitches as text files under ner_sounds/<uuid>
        // in the world folder.
        Launcher.tick(1);
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds").resolve(alice.getUUID().toString());
        assertEquals("1.3", Files.readString(dir.resolve("helpcall_pitch.txt")));
        assertEquals("0.1", Files.readString(dir.resolve("revival_pitch.txt")));
        // Each of the 15 clicks so far sent Bob a pitch update, so index 14 is the latest.
        PlayerPitchPayload last = received(bob, PlayerPitchPayload.class).get(14);
        assertEquals(1.3f, last.helpPitch());
        assertEquals(0.1f, last.revPitch());
        // Button 4 raises the revival pitch and stops at 4.0. Button 0 lowers the help pitch, and
        // three clicks take 1.3 back to 1.0.
        for (int i = 0; i < 40; i++) clickButton(4);
        assertEquals(4.0f, NERClientSoundConfig.get().revivalPitch);
        for (int i = 0; i < 3; i++) clickButton(0);
        assertEquals(1.0f, NERClientSoundConfig.get().helpCallPitch);
    }

    @Test
    void glowArrowsCycleAndTheNextCallCarriesTheColour() {
        openScreen();
        // Button 6 steps the glow colour back, button 7 steps it forward. The colour swatch is
        // drawn tinted with the colour's RGB, grey about 0.333 each.
        clickButton(6);
        assertEquals("DARK_GRAY", NERConfig.get().glowColour);
        GuiGraphics g = Launcher.frame();
        float[] tint = g.blits.stream().filter(b -> b.texture().getPath().endsWith("colordisplay.png")).findFirst().orElseThrow().tint();
        assertArrayEquals(new float[] { .333f, .333f, .333f, 1f }, tint);
        clickButton(7);
        clickButton(7);
        assertEquals("RED", NERConfig.get().glowColour);
        Launcher.pressKey(GLFW.GLFW_KEY_ESCAPE);
        alice.hurt(hit(), 25.0f);
        Launcher.tick(1);
        Launcher.holdUse(true);
        Launcher.tick(2);
        Launcher.holdUse(false);
        // The call for help made after closing the screen carries the colour picked on it.
        assertEquals("RED", KnockedManager.getKnockedData(alice.getUUID()).colorName);
    }

    @Test
    void droppedSoundIsCopiedSavedAndShared() throws Exception {
        ServerPlayer bob = Launcher.join("Bob");
        byte[] bytes = wav(1, 16, 1, 8000, 40000);
        Path file = Files.write(Files.createTempDirectory("drop").resolve("mybellsound.wav"), bytes);
        openScreen();
        // Button 2 opens the drop prompt for the help-call sound.
        clickButton(2);
        assertTrue(texts(Launcher.frame()).contains("Drag and drop an audio file"));
        Launcher.client().getWindow().dropFiles(List.of(file));
        Launcher.tick(2);

        // The dropped file is copied byte for byte into the custom sounds folder, with a helpcall_
        // prefix.
        assertArrayEquals(bytes, Files.readAllBytes(NERClientSoundConfig.getCustomSoundsDir().resolve("helpcall_mybellsound.wav")));
        assertEquals("helpcall_mybellsound.wav", NERClientSoundConfig.get().helpCallFileName);
        // The 11-character base name is cut to 10 characters plus "...".
        assertTrue(texts(Launcher.frame()).contains("mybellsoun..."));
        Path saved = server.getWorldPath(LevelResource.ROOT).resolve("ner_sounds").resolve(alice.getUUID().toString());
        assertArrayEquals(bytes, Files.readAllBytes(saved.resolve("helpcall.wav")));
        assertEquals("1.0", Files.readString(saved.resolve("helpcall_pitch.txt")));
        // The server shares the 80044-byte WAV with Bob as 3 chunks.
        assertEquals(3, received(bob, SoundChunkPayload.class).size());

        clickButton(2);
        Launcher.client().getWindow().dropFiles(List.of(Files.write(file.resolveSibling("newer.ogg"), new byte[100])));
        Launcher.tick(2);
        // A newer .ogg drop replaces the saved .wav, so only one help-call file stays on the
        // server.
        assertFalse(Files.exists(saved.resolve("helpcall.wav")), "only the newest format is kept");
        assertEquals(100, Files.size(saved.resolve("helpcall.ogg")));
    }

    @Test
    void dropRejectsOtherTypesAndLargeFilesAndEscapeDismisses() throws Exception {
        Path dir = Files.createTempDirectory("drop");
        Path text = Files.writeString(dir.resolve("notes.txt"), "hello");
        Path big = dir.resolve("huge.ogg");
        try (RandomAccessFile f = new RandomAccessFile(big.toFile(), "rw")) {
            // One byte over 10 MiB, just past the limit.
            f.setLength(10 * 1024 * 1024 + 1);
        }
        openScreen();
        // Button 5 opens the drop prompt for the revival sound.
        clickButton(5);
        Launcher.client().getWindow().dropFiles(List.of(text));
        // A wrong extension is refused at once, with no tick needed. The size check shows after a
        // tick, and the large file is never copied.
        assertTrue(texts(Launcher.frame()).contains("Unsupported format — use .ogg, .wav or .mp3"));
        Launcher.client().getWindow().dropFiles(List.of(big));
        Launcher.tick(1);
        assertTrue(texts(Launcher.frame()).contains("File too large (max 10 MB)"));
        assertFalse(Files.exists(NERClientSoundConfig.getCustomSoundsDir().resolve("revival_huge.ogg")));

        clickButton(5);
        // While the prompt is open, the first Escape only dismisses it; the second closes the
        // screen.
        Launcher.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(Launcher.client().screen instanceof SoundConfigScreen);
        assertFalse(texts(Launcher.frame()).contains("Drag and drop an audio file"));
        Launcher.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(Launcher.client().screen);
    }

    @Test
    void customHelpSoundPlaysAtTheCallerAndFollowsThem() throws Exception {
        ServerPlayer bob = Launcher.join("Bob");
        ServerPlayer far = Launcher.join("Far");
        far.teleportTo(200.5, 64, 0.5);
        bob.teleportTo(5.5, 64, 0.5);
        // 24000 frames of 16-bit stereo make a 96044-byte file, uploaded by Bob as 3 chunks.
        byte[] bytes = wav(1, 16, 2, 8000, 24000);
        for (int i = 0; i < 3; i++) {
            PacketDistributor.sendFromPlayer(bob, new SoundChunkPayload(bob.getUUID(), true, "wav", 1.0f, i, 3,
                    java.util.Arrays.copyOfRange(bytes, i * 32768, Math.min(bytes.length, (i + 1) * 32768))));
        }
        bob.hurt(bob.damageSources().generic(), 25.0f);
        // The call's help pitch 1.5 shows up as the OpenAL source pitch on Alice's client.
        PacketDistributor.sendFromPlayer(bob, new CallForHelpPayload("WHITE", 1.5f, 1.0f));
        Launcher.tick(2);

        assertTrue(received(far, PlayHelpSoundPayload.class).isEmpty());
        // The vanilla sound manager played nothing, so the custom file was used and not the
        // built-in sound.
        assertTrue(Launcher.client().getSoundManager().played.isEmpty(), "no fallback: the custom sound played");
        int source = helpSource(bob.getUUID());
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
        assertEquals(1.5f, AL10.alGetSourcef(source, AL10.AL_PITCH));
        int buffer = AL10.alGetSourcei(source, AL10.AL_BUFFER);
        assertEquals(1, AL10.alGetBufferi(buffer, AL10.AL_CHANNELS));
        // Stereo is mixed down to mono 16-bit, so the buffer holds 24000 frames × 2 bytes.
        assertEquals(24000 * 2, AL10.alGetBufferi(buffer, AL10.AL_SIZE));

        bob.teleportTo(10.5, 64, 0.5);
        Launcher.tick(1);
        float[] pos = new float[3];
        // The source is moved to the caller's new position each tick.
        AL10.alGetSourcefv(source, AL10.AL_POSITION, pos);
        assertEquals(10.5f, pos[0]);
        float dist = (float) alice.getEyePosition().distanceTo(bob.position());
        // The expected gain falls off with the square of the distance over 32 blocks, times 1.5.
        // For example, 10 blocks gives 1.5 × (1 − 0.0977) ≈ 1.35.
        assertEquals(1.5f * (1 - (dist / 32) * (dist / 32)), AL10.alGetSourcef(source, AL10.AL_GAIN), 1e-4);

        PacketDistributor.sendToPlayer(alice, new StopHelpSoundPayload(bob.getUUID()));
        Launcher.tick(1);
        assertNull(helpSource(bob.getUUID()));
    }

    @Test
    void sourceIsDroppedOutOfRange() throws Exception {
        UUID owner = UUID.randomUUID();
        sendSoundAndPlay(owner, "wav", wav(1, 16, 1, 8000, 16000), 10.5);
        assertNotNull(helpSource(owner));
        // At 100.5 Alice is 90 blocks from a sound at 10.5, beyond its 32-block radius, so the
        // source is dropped on the next tick.
        alice.teleportTo(100.5, 64, 0.5);
        Launcher.tick(1);
        assertNull(helpSource(owner));
        UUID unheard = UUID.randomUUID();
        // A sound requested out of range makes no source and plays no vanilla fallback either.
        sendSoundAndPlay(unheard, "wav", wav(1, 16, 1, 8000, 16000), 200.5);
        assertNull(helpSource(unheard));
        assertTrue(Launcher.client().getSoundManager().played.isEmpty());
    }

    @Test
    void decodesEveryFormatToMonoOrFallsBack() throws Exception {
        // Each case is an extension, the file bytes and the expected frame count. Every format
        // must decode to mono 16-bit, so the buffer size is frames × 2: 8-, 24- and 32-bit integer
        // WAV, 32-bit float WAV, and an Ogg file.
        Object[][] cases = {
            { "wav", wav(1, 8, 1, 8000, 8000), 8000 },
            { "wav", wav(1, 24, 2, 8000, 8000), 8000 },
            { "wav", wav(1, 32, 1, 8000, 8000), 8000 },
            { "wav", wav(3, 32, 2, 8000, 8000), 8000 },
            { "ogg", getClass().getResourceAsStream("/sounds/tone.ogg").readAllBytes(), 4000 },
        };
        for (Object[] c : cases) {
            UUID owner = UUID.randomUUID();
            sendSoundAndPlay(owner, (String) c[0], (byte[]) c[1], 2.5);
            int buffer = AL10.alGetSourcei(helpSource(owner), AL10.AL_BUFFER);
            assertEquals(1, AL10.alGetBufferi(buffer, AL10.AL_CHANNELS));
            assertEquals((int) c[2] * 2, AL10.alGetBufferi(buffer, AL10.AL_SIZE));
        }
        UUID mp3 = UUID.randomUUID();
        // MP3 also gets a source, with no fallback.
        sendSoundAndPlay(mp3, "mp3", getClass().getResourceAsStream("/sounds/tone.mp3").readAllBytes(), 2.5);
        assertNotNull(helpSource(mp3));
        assertTrue(Launcher.client().getSoundManager().played.isEmpty());

        UUID broken = UUID.randomUUID();
        // Bytes that fail to decode make no source, and the built-in help sound plays in their
        // place.
        sendSoundAndPlay(broken, "ogg", "OggS but not really a vorbis stream".getBytes(), 2.5);
        assertNull(helpSource(broken));
        assertEquals(NotEnoughRevives.helpCallSoundId, Launcher.client().getSoundManager().played.get(0).getLocation());
    }
}
