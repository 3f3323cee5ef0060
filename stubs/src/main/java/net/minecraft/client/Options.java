// Stand-in for the host's Options: the vanilla key mapping the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");

    public Options() {
        KeyMapping.ALL.put(keyUse.getName(), keyUse);
    }
}
