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
 * Common (server) settings. Persists to {@code config/not_enough_revives.json}; a missing file is
 * written with the defaults below. The server sends the gameplay overrides to clients on login.
 */
public class NERConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("not_enough_revives.json");
    private static NERConfig instance;

    /** Time a knocked player has before bleeding out; 30 seconds gives 600 ticks. */
    public int downedDurationSeconds = 30;
    /** Time a reviver must hold use; 5 seconds gives 100 ticks. */
    public int reviveDurationSeconds = 5;
    /** Cooldown (and glow time) after a call for help. */
    public int helpCallCooldownSeconds = 30;
    /** Radius in blocks within which the help and revival sounds are heard. */
    public float maxHelpSoundDistance = 32.0f;
    /** Movement speed kept while knocked: 0.2 is 20% speed. */
    public double knockedSpeedPercent = 0.2;
    /** Share of max health given back on revive. */
    public float reviveHealthPercent = 0.5f;
    /** A reviver further than this from the knocked player cancels the revive. */
    public double reviverMaxDistance = 5.0;
    public boolean enableVoidRescue = true;
    /** Blocks below the world's minimum build height before the void rescue triggers. */
    public int voidRescueDepthTrigger = 10;
    public int voidRescueCooldownTicks = 100;
    public int voidRescueSearchRadius = 16;
    public boolean allowBleedOut = true;
    public boolean showReviveMessage = true;
    public boolean allowMiningWhenKnocked = true;
    public boolean allowAttackWhenKnocked = false;
    public boolean allowItemUseWhenKnocked = false;
    public float miningSpeedMultiplier = 0.15f;
    /** Item that lets a knocked player revive themselves; empty = none. */
    public String selfReviveItem = "not_enough_revives:cross_of_revival";
    /** Item a reviver spends per revive; empty = no cost. */
    public String reviveCostItem = "";
    /** Glow colour (a ChatFormatting name) shown while calling for help. */
    public String glowColour = "WHITE";

    public static NERConfig get() {
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        if (CONFIG_PATH.toFile().exists()) {
            try (Reader reader = new FileReader(CONFIG_PATH.toFile())) {
                instance = GSON.fromJson(reader, NERConfig.class);
                if (instance == null) instance = new NERConfig();
            } catch (IOException | JsonParseException e) {
                instance = new NERConfig();
            }
        } else {
            instance = new NERConfig();
            save();
        }
    }

    public static void save() {
        try (Writer writer = new FileWriter(CONFIG_PATH.toFile())) {
            GSON.toJson(instance, writer);
        } catch (IOException ignored) {}
    }
}
