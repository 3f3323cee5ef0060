// Stand-in for the host's CompoundTag: a named-value map.
package net.minecraft.nbt;

import java.util.HashMap;

public class CompoundTag extends HashMap<String, Object> {
}
