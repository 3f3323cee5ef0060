// Stand-in for the host's registry: entries by location, with an optional default for unknown ids.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
    private final T defaultValue;
    /** Loads an entry that is not registered yet (data-driven registries), or null. */
    private final Function<ResourceLocation, T> loader;

    public Registry(T defaultValue, Function<ResourceLocation, T> loader) {
        this.defaultValue = defaultValue;
        this.loader = loader;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (entries.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        return value;
    }

    /** The entry, or the default value (null where there is none). */
    public T get(ResourceLocation id) {
        T value = entries.get(id);
        if (value == null && loader != null) {
            value = loader.apply(id);
            if (value != null) entries.put(id, value);
        }
        return value != null ? value : defaultValue;
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        T value = get(entryKey.location());
        return value == null || value == defaultValue ? Optional.empty()
                : Optional.of(new Holder.Reference<>(entryKey, value));
    }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> e : entries.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }
}
