// Stand-in for NeoForge's DeferredHolder: a registry entry that resolves once it is registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() { return id; }

    @SuppressWarnings("unchecked")
    void bind(R registered) { value = (T) registered; }

    @Override
    public T get() {
        // Unlike NeoForge, no registry lookup happens here; only bind sets value.
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }
}
