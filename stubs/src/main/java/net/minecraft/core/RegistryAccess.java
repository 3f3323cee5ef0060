// Stand-in for the host's RegistryAccess: the built-in registries plus the data-driven damage types,
// read from data/<namespace>/damage_type/<path>.json on the class path.
package net.minecraft.core;

import java.io.InputStream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class RegistryAccess implements HolderLookup.Provider {
    private final Registry<DamageType> damageTypes = new Registry<>(null, RegistryAccess::loadDamageType);

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if (key.equals(Registries.DAMAGE_TYPE)) return (Registry<T>) damageTypes;
        throw new IllegalStateException("Missing registry: " + key.location());
    }

    private static DamageType loadDamageType(ResourceLocation id) {
        // Every minecraft id, even an unknown one, gives a type whose message id is its path;
        // Minecraft's own message ids can differ.
        if (id.getNamespace().equals("minecraft")) return new DamageType(id.getPath());
        String path = "data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json";
        try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            var json = com.google.gson.JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
            return new DamageType(json.get("message_id").getAsString());
        } catch (Exception e) {
            throw new IllegalStateException("Bad damage type " + path, e);
        }
    }
}
