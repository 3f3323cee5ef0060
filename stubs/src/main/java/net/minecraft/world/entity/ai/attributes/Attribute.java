// Stand-in for the host's Attribute: a named entity stat with a default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue) {
}
