/*
 * Shows a screen where the player changes two sound pitches, replaces the help-call or revival
 * sound by dropping an audio file onto the game window, and cycles a glow colour. init turns the
 * unscaled texture sizes and slot offsets into screen positions, adds textured buttons and
 * installs a GLFW drop callback on the window. An upload button sets which sound a drop replaces
 * and shows an overlay. Each accepted drop is passed to handleDrop on the game thread, which
 * copies the file, updates the sound config, caches the bytes and sends them to the server in
 * chunks. Pitch changes are saved at once, while saveAndClose saves both configs, puts back the
 * earlier drop callback and returns to the parent screen.
 */
package com.brarazo.notenoughrevives.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.brarazo.notenoughrevives.client.sound.NERSoundEngine;
import com.brarazo.notenoughrevives.config.NERClientSoundConfig;
import com.brarazo.notenoughrevives.config.NERConfig;
import com.brarazo.notenoughrevives.network.payload.PitchSyncPayload;
import com.brarazo.notenoughrevives.network.payload.SoundChunkPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.glfw.GLFWDropCallbackI;

/**
 * NER Sound Config GUI — pitch controls and custom sound uploads via file drop, plus glow colour selection.
 * The whole layout can be shifted with the MAIN_DX / MAIN_DY offsets below.
 */
public class SoundConfigScreen extends Screen {

    /**
     * Builds a texture location in the not_enough_revives namespace under textures/gui, adding the
     * .png suffix to the bare name.
     */
    private static ResourceLocation id(String n) {
        return ResourceLocation.fromNamespaceAndPath("not_enough_revives", "textures/gui/" + n + ".png");
    }

    // Scales an unscaled texture-space length to screen pixels
    private static int S(int v) {
        // Rounds to the nearest pixel. For example, W_MAIN 378 * 0.62 = 234.36 gives 234, and
        // MAIN_DY -25 gives -15.5, which Math.round takes to -15.
        return Math.round(v * SCALE);
    }

    private static final ResourceLocation TEX_MAIN     = id("mainscreen");
    private static final ResourceLocation TEX_SUB      = id("subscreen");
    private static final ResourceLocation TEX_TITLE    = id("menutitle");
    private static final ResourceLocation TEX_HELP_TXT = id("currenthelpcalltext");
    private static final ResourceLocation TEX_REV_TXT  = id("currentrevivaltext");
    private static final ResourceLocation TEX_GLOW_TXT = id("changeglowtext");
    private static final ResourceLocation TEX_UPLOAD_HC = id("uploadahelpcallsoundbutton");
    private static final ResourceLocation TEX_UPLOAD_REV = id("uploadarevivalsoundbutton");
    private static final ResourceLocation TEX_ARROW_L  = id("arrowbuttonleft");
    private static final ResourceLocation TEX_ARROW_R  = id("arrowbuttonright");
    private static final ResourceLocation TEX_COLOR    = id("colordisplay");
    private static final ResourceLocation TEX_OUTPUT   = id("emptyoutput");
    private static final ResourceLocation TEX_OUT_SMALL= id("smallemptyoutput");
    private static final ResourceLocation TEX_PLUS     = id("plusbutton");
    private static final ResourceLocation TEX_MINUS    = id("subtractbutton");

    // ── Tweak these to move things ────────────────────────────────────────────
    // Render scale applied to every texture
    private static final float SCALE = 0.62f;

    // Nudge the whole main screen left/right and up/down by these many (unscaled) pixels
    private static final int MAIN_DX = -10;
    /**
     * Offsets are in texture pixels and pass through S() like every other position, so changing
     * SCALE moves them proportionally.
     */
    private static final int MAIN_DY = -25;

    // ── Texture sizes (unscaled; scale applied at runtime) ────────────────────
    private static final int W_MAIN     = 378, H_MAIN = 314;
    /**
     * Sizes stay unscaled because drawT and the buttons apply SCALE themselves. Only positions are
     * converted with S() in this class.
     */
    private static final int W_SUB      = 114, H_SUB  = 112;
    private static final int W_TITLE    = 240, H_TITLE= 18;
    private static final int W_HTXT     = 116, H_HTXT = 18;
    private static final int W_RTXT     = 109, H_RTXT = 15;
    private static final int W_GTXT     = 85,  H_GTXT = 16;
    private static final int W_UHC      = 322, H_UHC  = 34;
    private static final int W_UREV     = 322, H_UREV = 33;
    private static final int W_ARR      = 27,  H_ARR  = 28;
    private static final int W_COL      = 32,  H_COL  = 32;
    private static final int W_OUT      = 196, H_OUT   = 33;
    private static final int W_OUTS     = 109, H_OUTS  = 31;
    private static final int W_PLUS     = 39,  H_PLUS  = 32;
    private static final int W_MINUS    = 38,  H_MINUS = 31;
    /**
     * Float scale handed to each textured button. It shares its name with the S(int) method, and
     * Java tells them apart by use.
     */
    private static final float S = SCALE; // shorthand

    // Slot coordinates — edit these to reposition elements within mainscreen
    private static final int OX_TITLE      = 69;  // menutitle label x
    /**
     * Slot offsets are measured from mainX/mainY in texture pixels and converted with S() when
     * used.
     */
    private static final int OY_TITLE      = 28;  // menutitle label y
    private static final int OX_MINUS_HC   = 90;  // helpcall pitch minus button x
    private static final int OY_MINUS_HC   = 48;
    private static final int OX_OUTS_HC    = 134; // helpcall pitch display x
    private static final int OY_OUTS_HC    = 48;
    private static final int OX_PLUS_HC    = 250; // helpcall pitch plus button x
    private static final int OY_PLUS_HC    = 48;
    private static final int OX_UHC        = 28;  // upload helpcall button x
    private static final int OY_UHC        = 84;
    private static final int OX_HTXT       = 20;  // current helpcall text x
    private static final int OY_HTXT       = 136;
    private static final int OX_OUT_HC     = 140; // helpcall file output x
    private static final int OY_OUT_HC     = 128;
    private static final int OX_MINUS_REV  = 90;  // revival pitch minus button x
    private static final int OY_MINUS_REV  = 175;
    private static final int OX_OUTS_REV   = 134; // revival pitch display x
    private static final int OY_OUTS_REV   = 175;
    private static final int OX_PLUS_REV   = 250; // revival pitch plus button x
    private static final int OY_PLUS_REV   = 175;
    private static final int OX_UREV       = 28;  // upload revival button x
    private static final int OY_UREV       = 211;
    private static final int OX_RTXT       = 26;  // current revival text x
    private static final int OY_RTXT       = 263;
    private static final int OX_OUT_REV    = 140; // revival file output x
    private static final int OY_OUT_REV    = 255;

    // ── Subscreen position + inner offsets ───────────────────────────────────
    private static final int SUB_GAP_X = 24, SUB_GAP_Y = 120;
    /**
     * SUB_GAP_X is the horizontal space between the main panel and the subscreen. SUB_GAP_Y lowers
     * the subscreen's top below the main panel's top. The inner offsets are measured from
     * subX/subY.
     */
    private static final int SOX_GTXT  = 14, SOY_GTXT  = 15;
    private static final int SOX_COL   = 41, SOY_COL   = 44;
    private static final int SOX_ARRL  = 13, SOY_ARRL  = 45;
    private static final int SOX_ARRR  = 72, SOY_ARRR  = 45;

    /**
     * The names are stored in the config's glowColour. Their order must match COLOUR_RGB row for
     * row, because glowIdx indexes both arrays.
     */
    private static final String[] COLOURS = {
        "WHITE","RED","DARK_RED","GOLD","YELLOW",
        "GREEN","DARK_GREEN","AQUA","DARK_AQUA",
        "BLUE","DARK_BLUE","LIGHT_PURPLE","DARK_PURPLE","GRAY","DARK_GRAY"
    };

    /**
     * Each row holds RGB factors from 0 to 1, which render uses as a shader tint on the colour
     * swatch.
     */
    private static final float[][] COLOUR_RGB = {
        {1f,1f,1f},       {1f,.333f,.333f}, {.667f,0f,0f},   {1f,.667f,0f},    {1f,1f,.333f},
        {.333f,1f,.333f}, {0f,.667f,0f},    {.333f,1f,1f},   {0f,.667f,.667f}, {.333f,.333f,1f},
        {0f,0f,.667f},    {1f,.333f,1f},    {.667f,0f,.667f},{.667f,.667f,.667f},{.333f,.333f,.333f}
    };

    private final Screen parent;
    /**
     * dropIsHelp picks which sound the next handled drop replaces and defaults to the help call.
     * dropWaiting controls the overlay and what Escape does.
     */
    private boolean dropIsHelp = true;
    private boolean dropWaiting = false;
    /**
     * A null value means init has not installed a callback yet, or saveAndClose has already
     * removed it.
     */
    private GLFWDropCallbackI dropCallback;
    /**
     * Holds the callback that was installed before this screen's first init, possibly null.
     * saveAndClose puts it back.
     */
    private GLFWDropCallback prevDropCallback;
    /**
     * An empty message draws nothing. The colour is green after success and red after any failure.
     */
    private String statusMsg = "";
    private int statusCol = 0x55FF55;
    /**
     * Copies of the config pitches that init reloads, so the shown values follow the saved ones.
     */
    private float helpPitch = 1.0f;
    private float revPitch  = 1.0f;

    /**
     * Screen-pixel corners of the two panels. init computes them and render and the buttons read
     * them.
     */
    private int mainX, mainY, subX, subY;

    public SoundConfigScreen(Screen parent) {
        super(Component.literal("NER Sound Config"));
        this.parent = parent;
    }

    /**
     * Keeps at most 10 characters. For example, "mysound.ogg" (11 chars) becomes "mysound.og...".
     */
    private static String trunc(String s) {
        return s.length() <= 10 ? s : s.substring(0, 10) + "...";
    }

    /**
     * Linear search over COLOURS. An unknown or null config value gives 0, which is WHITE.
     */
    private int glowIdx() {
        String g = NERConfig.get().glowColour;
        for (int i = 0; i < COLOURS.length; i++) if (COLOURS[i].equals(g)) return i;
        return 0;
    }

    private void cycleGlow(int delta) {
        // Adding the length before the modulo keeps the index non-negative. At WHITE with delta
        // -1, (0 - 1 + 15) % 15 = 14 gives DARK_GRAY. The choice is only saved in saveAndClose.
        NERConfig.get().glowColour = COLOURS[(glowIdx() + delta + COLOURS.length) % COLOURS.length];
    }

    /**
     * Rounding to one decimal stops float drift across repeated steps, so 1.0 + 0.1 shows 1.1.
     * Clamping then keeps 0.1 - 0.1 at 0.1. Both pitches are sent together, and only while a
     * server connection exists.
     */
    private void adjPitch(boolean help, float delta) {
        NERClientSoundConfig cfg = NERClientSoundConfig.get();
        if (help) { helpPitch = clamp(Math.round((helpPitch + delta) * 10) / 10.0f); cfg.helpCallPitch = helpPitch; }
        else       { revPitch  = clamp(Math.round((revPitch  + delta) * 10) / 10.0f); cfg.revivalPitch  = revPitch;  }
        NERClientSoundConfig.save();
        if (minecraft != null && minecraft.getConnection() != null)
            PacketDistributor.sendToServer(new PitchSyncPayload(helpPitch, revPitch));
    }
    /**
     * Limits a pitch to the range 0.1 to 4.0 inclusive.
     */
    private float clamp(float v) { return Math.max(0.1f, Math.min(4.0f, v)); }

    @Override
    protected void init() {
        // init also runs on resize, so it reloads the saved pitches here before building the
        // widgets.
        NERClientSoundConfig cfg = NERClientSoundConfig.get();
        helpPitch = cfg.helpCallPitch;
        revPitch  = cfg.revivalPitch;

        // Centres the combined width of main panel, gap and subscreen. For example, 234 + 15 + 71
        // = 320, so on a 640-wide screen mainX = 320 - 160 - 6 = 154 and subX = 154 + 234 + 15 =
        // 403.
        int totalW = S(W_MAIN) + S(SUB_GAP_X) + S(W_SUB);
        mainX = width  / 2 - totalW / 2            + S(MAIN_DX);
        // Vertical centring uses only the main panel's height, because the subscreen hangs
        // SUB_GAP_Y below the panel's top.
        mainY = height / 2 - S(H_MAIN) / 2  + S(MAIN_DY);
        subX  = mainX + S(W_MAIN) + S(SUB_GAP_X);
        subY  = mainY + S(SUB_GAP_Y);

        // main screen widgets — helpcall column
        addTBtn(mainX + S(OX_MINUS_HC), mainY + S(OY_MINUS_HC), W_MINUS, H_MINUS, TEX_MINUS, b -> adjPitch(true,  -0.1f));
        addTBtn(mainX + S(OX_PLUS_HC),  mainY + S(OY_PLUS_HC),  W_PLUS,  H_PLUS,  TEX_PLUS,  b -> adjPitch(true,   0.1f));
        // The upload button draws nothing new itself. It arms beginDrop so the overlay appears and
        // drops target the help call.
        addTBtn(mainX + S(OX_UHC),      mainY + S(OY_UHC),      W_UHC,   H_UHC,   TEX_UPLOAD_HC, b -> beginDrop(true));

        // main screen widgets — revival column
        addTBtn(mainX + S(OX_MINUS_REV), mainY + S(OY_MINUS_REV), W_MINUS, H_MINUS, TEX_MINUS, b -> adjPitch(false, -0.1f));
        addTBtn(mainX + S(OX_PLUS_REV),  mainY + S(OY_PLUS_REV),  W_PLUS,  H_PLUS,  TEX_PLUS,  b -> adjPitch(false,  0.1f));
        addTBtn(mainX + S(OX_UREV),      mainY + S(OY_UREV),      W_UREV,  H_UREV,  TEX_UPLOAD_REV, b -> beginDrop(false));

        // subscreen arrows
        addTBtn(subX + S(SOX_ARRL), subY + S(SOY_ARRL), W_ARR, H_ARR, TEX_ARROW_L, b -> cycleGlow(-1));
        // Each arrow steps one colour and wraps at both ends through cycleGlow.
        addTBtn(subX + S(SOX_ARRR), subY + S(SOY_ARRR), W_ARR, H_ARR, TEX_ARROW_R, b -> cycleGlow(1));

        // GLFW drop callback
        if (minecraft != null) {
            long win = minecraft.getWindow().getWindow();
            // A later init (resize, or a return through setScreen) finds this screen's own
            // callback still installed; only the first keeps what it replaces.
            boolean firstInstall = dropCallback == null;
            // Runs for every drop on the window, not only after an upload button, and uses
            // dropIsHelp as it stands. The extension test ignores case.
            dropCallback = (w, count, names) -> {
                try {
                    // Only the first dropped path is used, and any further files are ignored.
                    String p = GLFWDropCallback.getName(names, 0);
                    String lp = p.toLowerCase();
                    if (lp.endsWith(".ogg") || lp.endsWith(".wav") || lp.endsWith(".mp3")) {
                        dropWaiting = false;
                        // File work is posted to the game thread with execute instead of running
                        // inside the GLFW callback.
                        if (minecraft != null) minecraft.execute(() -> handleDrop(Path.of(p)));
                    } else {
                        dropWaiting = false;
                        statusMsg = "Unsupported format — use .ogg, .wav or .mp3";
                        statusCol = 0xFF5555;
                    }
                } catch (Throwable t) { statusMsg = "Drop error: " + t.getMessage(); statusCol = 0xFF5555; }
            };
            // glfwSetDropCallback returns the callback it replaces. The one in place before the
            // screen opened is kept so that saveAndClose can put it back, which stops this closed
            // screen from still receiving window drops.
            GLFWDropCallback replaced = GLFW.glfwSetDropCallback(win, dropCallback);
            if (firstInstall) prevDropCallback = replaced;
        }
    }

    private void addTBtn(int x, int y, int w, int h, ResourceLocation tex, Button.OnPress action) {
        // The width and height stay unscaled and S is passed alongside, so the button scales its
        // own texture like drawT does.
        addRenderableWidget(NERTexturedButton.of(x, y, tex, w, h, S, false, action));
    }

    /**
     * Clears any old status so that only the overlay shows while waiting for a file.
     */
    private void beginDrop(boolean help) { dropIsHelp = help; dropWaiting = true; statusMsg = ""; }

    /**
     * 10 MiB, which is 10,485,760 bytes.
     */
    private static final long MAX_UPLOAD_BYTES = 10 * 1024 * 1024;

    private void handleDrop(Path path) {
        try {
            // The size check comes before readAllBytes, so oversized files are never loaded. A
            // file of exactly 10 MiB is accepted.
            if (Files.size(path) > MAX_UPLOAD_BYTES) { statusMsg = "File too large (max 10 MB)"; statusCol = 0xFF5555; return; }
            NERClientSoundConfig cfg = NERClientSoundConfig.get();
            String fn = path.getFileName().toString();
            // The prefix keeps the two sounds apart on disk. For example, alarm.ogg dropped for
            // the help call is stored as helpcall_alarm.ogg and replaces any file with that name.
            String dest = (dropIsHelp ? "helpcall_" : "revival_") + fn;
            // The bytes are read once for the local cache and the chunked upload, while the copy
            // into the custom sounds directory works from the path.
            byte[] bytes = Files.readAllBytes(path);
            Files.copy(path, NERClientSoundConfig.getCustomSoundsDir().resolve(dest), StandardCopyOption.REPLACE_EXISTING);
            NERSoundEngine.clearPlayerCache(dropIsHelp);
            if (dropIsHelp) { cfg.useCustomHelpCall = true; cfg.helpCallFileName = dest; }
            else            { cfg.useCustomRevival = true;  cfg.revivalFileName  = dest; }
            NERClientSoundConfig.save();
            // Takes the text after the last dot in lower case, so "Song.MP3" gives "mp3". A name
            // without a dot falls back to "ogg".
            String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.') + 1).toLowerCase() : "ogg";
            float pitch = dropIsHelp ? helpPitch : revPitch;
            if (minecraft != null && minecraft.player != null)
                NERSoundEngine.cacheSound(minecraft.player.getUUID(), dropIsHelp, ext, bytes, pitch);
            if (minecraft != null && minecraft.getConnection() != null) {
                // Each chunk carries its index and the total so it can be reassembled in order.
                // The number of chunks rounds up. For example, 70000 bytes gives 3 chunks of
                // 32768, 32768 and 4464 bytes. An empty file gives 0 chunks, so nothing is sent.
                int total = (int) Math.ceil((double) bytes.length / SoundChunkPayload.CHUNK_SIZE);
                // When there is no player, a random UUID is used as the sender id.
                UUID playerId = minecraft.player != null ? minecraft.player.getUUID() : UUID.randomUUID();
                for (int i = 0; i < total; i++) {
                    // off advances by whole chunks, and len shrinks only for the final, partial
                    // chunk.
                    int off = i * SoundChunkPayload.CHUNK_SIZE, len = Math.min(SoundChunkPayload.CHUNK_SIZE, bytes.length - off);
                    byte[] part = new byte[len]; System.arraycopy(bytes, off, part, 0, len);
                    PacketDistributor.sendToServer(new SoundChunkPayload(playerId, dropIsHelp, ext, pitch, i, total, part));
                }
            }
            // Success is only reported after the copy, config save, cache and sending all finish.
            // Any exception reports the message in red instead.
            statusMsg = "Uploaded: " + fn; statusCol = 0x55FF55;
        } catch (Exception e) { statusMsg = "Failed: " + e.getMessage(); statusCol = 0xFF5555; }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Draw order matters: background, panel textures, text, buttons, and then the overlay last
        // so it covers everything.
        renderBackground(g, mx, my, pt);
        NERClientSoundConfig cfg = NERClientSoundConfig.get();
        Font f = this.font;

        // ── MAIN SCREEN ────────────────────────────────────────────────────────
        drawT(g, TEX_MAIN, mainX, mainY, W_MAIN, H_MAIN);
        drawT(g, TEX_TITLE, mainX + S(OX_TITLE), mainY + S(OY_TITLE), W_TITLE, H_TITLE);

        // helpcall file name display
        drawT(g, TEX_OUTPUT, mainX + S(OX_OUT_HC), mainY + S(OY_OUT_HC), W_OUT, H_OUT);
        String hn = cfg.helpCallFileName;
        // Shows "none" for an empty name and strips the helpcall_ prefix before truncating. The 8
        // in the centring is the assumed text height, so with S(33) = 20 the text sits (20 - 8) /
        // 2 = 6 px down.
        g.drawCenteredString(f, Component.literal(trunc(hn.isEmpty() ? "none" : hn.startsWith("helpcall_") ? hn.substring("helpcall_".length()) : hn)),
                mainX + S(OX_OUT_HC) + S(W_OUT)/2, mainY + S(OY_OUT_HC) + (S(H_OUT) - 8)/2, 0xFFFFFF);

        // revival file name display
        drawT(g, TEX_OUTPUT, mainX + S(OX_OUT_REV), mainY + S(OY_OUT_REV), W_OUT, H_OUT);
        String rn = cfg.revivalFileName;
        g.drawCenteredString(f, Component.literal(trunc(rn.isEmpty() ? "none" : rn.startsWith("revival_") ? rn.substring("revival_".length()) : rn)),
                mainX + S(OX_OUT_REV) + S(W_OUT)/2, mainY + S(OY_OUT_REV) + (S(H_OUT) - 8)/2, 0xFFFFFF);

        // small pitch display — helpcall
        drawT(g, TEX_OUT_SMALL, mainX + S(OX_OUTS_HC), mainY + S(OY_OUTS_HC), W_OUTS, H_OUTS);
        // The pitch is shown with one decimal, matching the 0.1 steps of adjPitch.
        g.drawCenteredString(f, Component.literal(String.format("%.1f", helpPitch)),
                mainX + S(OX_OUTS_HC) + S(W_OUTS)/2, mainY + S(OY_OUTS_HC) + (S(H_OUTS) - 8)/2, 0xFFFFFF);

        // small pitch display — revival
        drawT(g, TEX_OUT_SMALL, mainX + S(OX_OUTS_REV), mainY + S(OY_OUTS_REV), W_OUTS, H_OUTS);
        g.drawCenteredString(f, Component.literal(String.format("%.1f", revPitch)),
                mainX + S(OX_OUTS_REV) + S(W_OUTS)/2, mainY + S(OY_OUTS_REV) + (S(H_OUTS) - 8)/2, 0xFFFFFF);

        // text labels (drawn beside each output slot)
        drawT(g, TEX_HELP_TXT, mainX + S(OX_HTXT), mainY + S(OY_HTXT), W_HTXT, H_HTXT);
        drawT(g, TEX_REV_TXT,  mainX + S(OX_RTXT),  mainY + S(OY_RTXT),  W_RTXT,  H_RTXT);

        // ── SUBSCREEN ──────────────────────────────────────────────────────────
        drawT(g, TEX_SUB, subX, subY, W_SUB, H_SUB);
        drawT(g, TEX_GLOW_TXT, subX + S(SOX_GTXT), subY + S(SOY_GTXT), W_GTXT, H_GTXT);

        // setShaderColor tints the swatch texture with the chosen colour. It is reset to white
        // right after, or every later draw would be tinted too.
        int ci = glowIdx();
        float r = COLOUR_RGB[ci][0], gv = COLOUR_RGB[ci][1], b = COLOUR_RGB[ci][2];
        RenderSystem.setShaderColor(r, gv, b, 1f);
        drawT(g, TEX_COLOR, subX + S(SOX_COL), subY + S(SOY_COL), W_COL, H_COL);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // The status line is centred horizontally and drawn 12 px above the main panel's bottom
        // edge.
        if (!statusMsg.isEmpty())
            g.drawCenteredString(f, Component.literal(statusMsg), mainX + S(W_MAIN)/2, mainY + S(H_MAIN) - 12, statusCol);

        // Buttons are rendered here, after the panel textures, so they appear on top of them.
        for (GuiEventListener child : children())
            if (child instanceof Renderable r2) r2.render(g, mx, my, pt);

        if (dropWaiting) {
            // 0xCC alpha makes the dark overlay partly see-through while it blocks the view of the
            // controls.
            g.fill(0, 0, width, height, 0xCC333333);
            g.drawCenteredString(f, Component.literal("Drag and drop an audio file"), width/2, height/2, 0xFFFFFF);
            g.drawCenteredString(f, Component.literal(".ogg  /  .wav  /  .mp3"), width/2, height/2 + 12, 0xAAAAAA);
        }
    }

    /**
     * Translating first and then scaling makes the w and h texture pixels land at the scaled size
     * from x and y. The push and pop keep the transform from reaching later draws.
     */
    private static void drawT(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(SCALE, SCALE, 1f);
        g.blit(tex, 0, 0, 0f, 0f, w, h, w, h);
        g.pose().popPose();
    }

    private void saveAndClose() {
        // Both configs are saved, because glow changes live only in memory until this point.
        NERClientSoundConfig.save();
        NERConfig.save();
        if (minecraft != null) {
            // Restores the drop callback that init replaced and frees this screen's own. Both
            // Escape and onClose pass through here.
            GLFWDropCallback own = GLFW.glfwSetDropCallback(minecraft.getWindow().getWindow(), prevDropCallback);
            // The value returned is this screen's own callback, which is freed once it is no
            // longer installed.
            if (own != null) own.free();
            dropCallback = null;
        }
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Keeps the game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean keyPressed(int k, int s, int m) {
        // Escape first cancels a pending drop and only closes the screen when no drop is waiting.
        if (k == GLFW.GLFW_KEY_ESCAPE) { if (dropWaiting) { dropWaiting = false; return true; } saveAndClose(); return true; }
        return super.keyPressed(k, s, m);
    }
    /**
     * Closing from anywhere else also saves, restores the callback and returns to the parent.
     */
    @Override public void onClose() { saveAndClose(); }
}
