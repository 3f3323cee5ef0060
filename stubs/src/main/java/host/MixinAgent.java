// Host part: the loader's mixin step, a Java agent that boots the real Mixin library.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Boots Mixin in {@code premain}, adds the mixin configs that the mods' {@code neoforge.mods.toml}
 * name, and applies them to each class as it is loaded. Mixin and ASM must be on the class path.
 */
public final class MixinAgent {
    /** Packages that no mixin targets here: skipped for speed. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/"};
    /** A {@code config = "..."} line of a toml table. */
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");

    private MixinAgent() {
    }

    /** Boots Mixin, reaches the default phase and adds the transformer to the JVM. */
    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        MixinBootstrap.init();
        // The launcher runs the integrated client and server in one JVM: the client side applies.
        MixinEnvironment.getDefaultEnvironment().setSide(Side.CLIENT);
        for (String config : mixinConfigs(MixinAgent.class.getClassLoader())) {
            Mixins.addConfiguration(config);
        }
        AgentMixinService service = (AgentMixinService) MixinService.getService();
        service.gotoPhase(Phase.DEFAULT);
        instrumentation.addTransformer(new Transformer(service.createTransformer()));
    }

    /** The mixin configs named in the {@code [[mixins]]} tables of every {@code META-INF/neoforge.mods.toml}. */
    static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.strip();
                    if (line.startsWith("[")) {
                        inMixins = line.replace(" ", "").startsWith("[[mixins]]");
                    } else if (inMixins) {
                        Matcher matcher = CONFIG.matcher(line);
                        if (matcher.lookingAt()) {
                            configs.add(matcher.group(1));
                        }
                    }
                }
            }
        }
        return configs;
    }

    /** Hands each loaded class to Mixin; a failure fails the load instead of going unnoticed. */
    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer mixins;

        Transformer(IMixinTransformer mixins) {
            this.mixins = mixins;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || redefined != null || skipped(className)) {
                return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] transformed = mixins.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable failure) {
                // The JVM ignores a transformer's exception and loads the class unchanged: say why, then break the load.
                System.err.println("[MixinAgent] mixin failed on " + name + ":");
                failure.printStackTrace();
                return new byte[] {0, 0, 0, 0};
            }
        }

        private static boolean skipped(String className) {
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
