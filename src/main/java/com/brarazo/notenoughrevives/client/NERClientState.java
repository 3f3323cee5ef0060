package com.brarazo.notenoughrevives.client;

import com.brarazo.notenoughrevives.data.ClientKnockedInfo;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estado compartilhado do cliente: players knocked visiveis, configs feitas pelo servidor e atalhos
 * de consulta.
 * <p>
 * Aqui sao mirrors mantidos pelos handlers em {@link NERClientNetworking}.
 */
public final class NERClientState {

    // uuid -> info do player knocked
    private static final Map<UUID, ClientKnockedInfo> knockedInfos = new ConcurrentHashMap<>();

    // Menu aberto / fechado (sincronizado com o servidor)
    private static boolean guiShown = false;

    // Definido pelo ShowKnockedGuiPayload
    private static boolean bleedOutAllowed = true;

    // Flags feitas pelo servidor via SyncConfigPayload
    private static boolean miningAllowed = true;
    /**
     * reset() restores these same defaults, so change both places together.
     */
    private static boolean attackAllowed = false;
    private static boolean itemUseAllowed = false;
    private static float miningSpeedMultiplier = 0.15f;
    private static String selfReviveItemId = "not_enough_revives:cross_of_revival";
    private static String reviveCostItemId = "";

    /**
     * Keyed by the info's own playerUuid; a later put for the same player replaces the earlier
     * one.
     */
    public static void putKnockedInfo(final ClientKnockedInfo info) {
        knockedInfos.put(info.playerUuid, info);
    }

    public static void removeKnockedInfo(final UUID uuid) {
        knockedInfos.remove(uuid);
    }

    /**
     * Being in the map is the knocked flag itself; a non-knocked sync removes the entry.
     */
    public static boolean isKnocked(final UUID uuid) {
        return knockedInfos.containsKey(uuid);
    }

    /**
     * Returns null for a player who is not knocked.
     */
    public static ClientKnockedInfo getKnockedInfo(final UUID uuid) {
        return knockedInfos.get(uuid);
    }

    public static boolean isGuiShown() {
        return guiShown;
    }

    public static void setGuiShown(final boolean shown) {
        guiShown = shown;
    }

    public static boolean isBleedOutAllowed() {
        return bleedOutAllowed;
    }

    public static void setBleedOutAllowed(final boolean allowed) {
        bleedOutAllowed = allowed;
    }

    public static boolean isMiningAllowed() {
        return miningAllowed;
    }

    public static boolean isAttackAllowed() {
        return attackAllowed;
    }

    public static float getMiningSpeedMultiplier() {
        return miningSpeedMultiplier;
    }

    public static String getSelfReviveItemId() {
        return selfReviveItemId;
    }

    /** Aplica o bundle de configuracoes recebido pelo {@code SyncConfigPayload}. */
    public static void applySyncedConfig(final boolean allowMining, final boolean allowAttack,
                                         final boolean allowItemUse, final float miningSpeed,
                                         final String selfReviveItem, final String reviveCostItem) {
        // All six values are overwritten together as received; speed and item id are not checked
        // here.
        miningAllowed = allowMining;
        attackAllowed = allowAttack;
        itemUseAllowed = allowItemUse;
        miningSpeedMultiplier = miningSpeed;
        selfReviveItemId = selfReviveItem;
        reviveCostItemId = reviveCostItem;
    }

    /** Limpa o estado local. */
    public static void reset() {
        // bleedOutAllowed is not touched here and keeps its last value.
        knockedInfos.clear();
        guiShown = false;
        miningAllowed = true;
        attackAllowed = false;
        itemUseAllowed = false;
        miningSpeedMultiplier = 0.15f;
        selfReviveItemId = "not_enough_revives:cross_of_revival";
        reviveCostItemId = "";
    }

    /**
     * Interpreta a cor do glow (nome de cor do Minecraft, {@code ChatFormatting}) em RGB. Retorna -1 se o
     * jogador nao estiver knocked com glow e cor definida; branco se a cor for desconhecida.
     */
    public static int getKnockedGlowColor(final UUID knockedUuid) {
        ClientKnockedInfo info = knockedInfos.get(knockedUuid);
        // -1 means no glow: the player is not knocked, has glow off, or has no color name.
        if (info == null || !info.glowing || info.teamColorName == null) return -1;
        // Upper-casing makes the match case-insensitive, so "dark_aqua" gives 0x00AAAA. ORANGE and
        // PINK are aliases for GOLD and LIGHT_PURPLE, and any other name falls to white.
        return switch (info.teamColorName.toUpperCase(Locale.ROOT)) {
            case "BLACK" -> 0x000000;
            case "DARK_BLUE" -> 0x0000AA;
            case "DARK_GREEN" -> 0x00AA00;
            case "DARK_AQUA" -> 0x00AAAA;
            case "DARK_RED" -> 0xAA0000;
            case "DARK_PURPLE" -> 0xAA00AA;
            case "GOLD", "ORANGE" -> 0xFFAA00;
            case "GRAY" -> 0xAAAAAA;
            case "DARK_GRAY" -> 0x555555;
            case "BLUE" -> 0x5555FF;
            case "GREEN" -> 0x55FF55;
            case "AQUA" -> 0x55FFFF;
            case "RED" -> 0xFF5555;
            case "LIGHT_PURPLE", "PINK" -> 0xFF55FF;
            case "YELLOW" -> 0xFFFF55;
            default -> 0xFFFFFF;
        };
    }
}
