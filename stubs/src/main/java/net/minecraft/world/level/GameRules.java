// Stand-in for the host's GameRules: rules registered by name with defaults; each level holds values.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> REGISTERED = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (REGISTERED.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    /** Every registered rule by name, for commands and the host. */
    public static Map<String, Key<?>> registeredKeys() {
        Map<String, Key<?>> byName = new LinkedHashMap<>();
        REGISTERED.keySet().forEach(k -> byName.put(k.getId(), k));
        return byName;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Made lazily on first read here; Minecraft creates every registered rule's value when
        // GameRules is built.
        return (T) values.computeIfAbsent(key, k -> REGISTERED.get(k).factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER, MISC
    }

    public record Key<T extends Value<T>>(String getId, Category getCategory) {
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        private Type(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static final class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        private BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean get() { return value; }

        /**
         * The server is ignored, while Minecraft's set also runs the rule's change callback.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
