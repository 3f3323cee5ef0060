// Stand-in for the host's Holder: a registry value, with its key when it is a registry reference.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    default boolean is(ResourceKey<T> key) {
        return false;
    }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public boolean is(ResourceKey<T> other) { return key.equals(other); }
    }
}
