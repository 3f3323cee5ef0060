// Stand-in for the host's Window: a real hidden GLFW window on GLFW's null platform (no display),
// whose drop callback can be fired with file paths.
package com.mojang.blaze3d.platform;

import java.nio.file.Path;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class Window {
    private final long handle;

    public Window() {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(854, 480, "Minecraft", MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) throw new IllegalStateException("GLFW window could not be made");
    }

    public long getWindow() { return handle; }

    public int getGuiScaledWidth() { return 427; }

    public int getGuiScaledHeight() { return 240; }

    /** Drops the files on the window, as a user dragging them in would. */
    public void dropFiles(List<Path> files) {
        GLFWDropCallback callback = GLFW.glfwSetDropCallback(handle, null);
        GLFW.glfwSetDropCallback(handle, callback);
        if (callback == null) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer names = stack.mallocPointer(files.size());
            for (int i = 0; i < files.size(); i++) names.put(i, stack.UTF8(files.get(i).toString()));
            callback.invoke(handle, files.size(), names.address());
        }
    }
}
