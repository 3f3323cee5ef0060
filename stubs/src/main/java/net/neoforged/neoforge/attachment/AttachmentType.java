// Stand-in for NeoForge's AttachmentType: data attached to an entity, made from a default on first use.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    public AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T createDefault() { return defaultValue.get(); }
}
