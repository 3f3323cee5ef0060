package com.brarazo.notenoughrevives.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Per-client sound settings. Persists to
 * {@code config/not_enough_revives_sounds.json}. Holds both the selected
 * filenames and per-sound pitch.
 */
public class NERClientSoundConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("not_enough_revives_sounds.json");
    /**
     * Created lazily by get() and replaced as a whole by each load().
     */
    private static NERClientSoundConfig instance;

    public float helpCallPitch = 1.0f;
    public float revivalPitch = 1.0f;
    public boolean useCustomHelpCall = false;
    public boolean useCustomRevival = false;
    /** Selected custom help-call file; empty = default. */
    public String helpCallFileName = "";
    /** Selected custom revival file; empty = default. */
    public String revivalFileName = "";

    public static NERClientSoundConfig get() {
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        if (CONFIG_PATH.toFile().exists()) {
            try (Reader reader = new FileReader(CONFIG_PATH.toFile())) {
                instance = GSON.fromJson(reader, NERClientSoundConfig.class);
                // An empty file makes Gson return null; fall back to defaults rather than keep a
                // null instance.
                if (instance == null) instance = new NERClientSoundConfig();
            } catch (IOException | JsonParseException e) {
                // A read failure or malformed JSON uses defaults but leaves the existing file untouched.
                instance = new NERClientSoundConfig();
            }
        } else {
            // Only a missing file gets a defaults file written.
            instance = new NERClientSoundConfig();
            save();
        }
    }

    public static void save() {
        try (Writer writer = new FileWriter(CONFIG_PATH.toFile())) {
            // Write errors are dropped; the in-memory settings stay in effect.
            GSON.toJson(instance, writer);
        } catch (IOException ignored) {}
    }

    public static Path getCustomSoundsDir() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("not_enough_revives").resolve("sounds");
        // Created on every call, so callers can rely on the directory existing.
        path.toFile().mkdirs();
        return path;
    }

    /** Selected help-call path (file name only; "" or missing -> default sound). */
    public static Path getHelpCallPath() {
        NERClientSoundConfig c = get();
        if (!c.helpCallFileName.isEmpty()) {
            Path sel = getCustomSoundsDir().resolve(c.helpCallFileName);
            // A selected file that no longer exists falls back to the default name.
            if (sel.toFile().exists()) return sel;
        }
        // The default path is returned whether or not that file exists.
        return getCustomSoundsDir().resolve("helpcall.ogg");
    }

    /** Selected revival path (file name only; "" or missing -> default sound). */
    public static Path getRevivalPath() {
        NERClientSoundConfig c = get();
        if (!c.revivalFileName.isEmpty()) {
            Path sel = getCustomSoundsDir().resolve(c.revivalFileName);
            if (sel.toFile().exists()) return sel;
        }
        return getCustomSoundsDir().resolve("revival.ogg");
    }

    /** Human-readable name for the GUI (strips the helpcall_/revival_ prefix). */
    public static String displayName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return "none";
        // Only one prefix is stripped, e.g. "helpcall_bell.ogg" becomes "bell.ogg".
        if (fileName.startsWith("helpcall_")) return fileName.substring("helpcall_".length());
        if (fileName.startsWith("revival_")) return fileName.substring("revival_".length());
        return fileName;
    }
}
