// Stand-in for FML's mod loader: finds the mods on the class path, constructs them, registers their subscribers and fires the loading events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A mod is a class path root holding META-INF/neoforge.mods.toml; its classes are scanned for
 * {@code @Mod} and {@code @EventBusSubscriber}. Mods load once per process, in dependency order.
 */
public final class ModLoader {
    private record Scanned(String modId, String version, List<String> dependencies, String modClass, List<String> subscribers) {}

    private static Dist dist;

    /** Loads every mod for the given side, with the game folder (config/ lies under it). */
    public static synchronized void load(Dist side, Path gameDir) {
        if (dist != null) {
            if (dist != side) throw new IllegalStateException("Mods are already loaded for " + dist);
            return;
        }
        dist = side;
        FMLPaths.setGameDir(gameDir);
        NetworkRegistry.setClientHandlersEnabled(side == Dist.CLIENT);
        List<ModContainer> containers = new ArrayList<>();
        for (Scanned mod : sorted(scan())) {
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(mod.modId(), mod.version(), modBus);
            ModList.get().add(container);
            containers.add(container);
            // The dist values of @Mod are never read, so the mod class is constructed on either
            // side, while NeoForge skips an entry class whose dist leaves out the current side.
            if (mod.modClass() != null) construct(mod.modClass(), modBus, container);
            for (String subscriber : mod.subscribers()) subscribe(subscriber, modBus);
        }
        // Only registration, payload and attribute events, plus the client events in loadClient,
        // are posted here, so NeoForge's common setup and load-complete events never fire.
        for (Registry<?> registry : MappedRegistry.all()) post(containers, () -> new RegisterEvent(registry.key(), registry));
        post(containers, RegisterPayloadHandlersEvent::new);
        EntityAttributeModificationEvent attributes = new EntityAttributeModificationEvent(DefaultAttributes.types());
        containers.forEach(container -> container.acceptEvent(attributes));
        attributes.getAdditions().forEach((type, additions) -> {
            AttributeSupplier.Builder builder = new AttributeSupplier.Builder(DefaultAttributes.getSupplier(type));
            additions.forEach(builder::add);
            DefaultAttributes.put(type, builder.build());
        });
        if (side == Dist.CLIENT) loadClient(containers);
    }

    public static Dist getDist() { return dist; }

    private static void loadClient(List<ModContainer> containers) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        containers.forEach(container -> container.acceptEvent(renderers));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(
                minecraft.getEntityRenderDispatcher(), minecraft.getBlockRenderer(), minecraft.font);
        renderers.getEntityRenderers().forEach((type, provider) ->
                minecraft.getEntityRenderDispatcher().getRenderers().put(type, provider.create(context)));
        post(containers, () -> new RegisterParticleProvidersEvent(minecraft.particleEngine));
        post(containers, RegisterMenuScreensEvent::new);
        post(containers, FMLClientSetupEvent::new);
    }

    /**
     * A fresh event is built for every mod, so each RegisterEvent or payload event reaches one mod
     * only, while NeoForge posts a single instance to all mods in turn.
     */
    private static void post(List<ModContainer> containers, java.util.function.Supplier<? extends Event> event) {
        for (ModContainer container : containers) container.acceptEvent(event.get());
    }

    private static void construct(String className, IEventBus modBus, ModContainer container) {
        try {
            // Takes whichever public constructor comes first and passes null for any parameter
            // other than IEventBus, ModContainer or Dist, while NeoForge refuses a constructor
            // with other parameter types.
            Constructor<?> constructor = Class.forName(className).getConstructors()[0];
            Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(type ->
                    type == IEventBus.class ? modBus : type == ModContainer.class ? container : type == Dist.class ? dist : null).toArray();
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod class " + className, e);
        }
    }

    /** Static @SubscribeEvent methods go on the mod bus for mod-bus events and on the game bus for the others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(String className, IEventBus modBus) {
        try {
            Class<?> type = Class.forName(className);
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(annotation.value()).contains(dist)) return;
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
                Class<? extends Event> event = (Class<? extends Event>) method.getParameterTypes()[0];
                IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD || IModBusEvent.class.isAssignableFrom(event)
                        ? modBus : NeoForge.EVENT_BUS;
                method.setAccessible(true);
                bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class) event, (Consumer<Event>) fired -> {
                    try {
                        method.invoke(null, fired);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Listener " + method + " failed", e.getCause() == null ? e : e.getCause());
                    }
                });
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Mods that others depend on come first. */
    private static List<Scanned> sorted(List<Scanned> mods) {
        List<Scanned> order = new ArrayList<>();
        List<Scanned> left = new ArrayList<>(mods);
        // Dependency type and ordering are ignored, and ids of mods that were not found are
        // skipped. A cycle falls back to the first mod left, while NeoForge fails on a cycle or a
        // missing required dependency.
        while (!left.isEmpty()) {
            Scanned next = left.stream().filter(mod -> mod.dependencies().stream()
                    .noneMatch(id -> left.stream().anyMatch(other -> other != mod && other.modId().equals(id))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            order.add(next);
        }
        return order;
    }

    private static List<Scanned> scan() {
        List<Scanned> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                Config toml;
                try (InputStream in = url.openStream()) {
                    toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                Map<String, String> modClasses = new LinkedHashMap<>();
                Map<String, List<String>> subscribers = new LinkedHashMap<>();
                scanClasses(url, modClasses, subscribers);
                List<Config> entries = toml.get("mods");
                // A subscriber that names no mod belongs to the first mod of its root.
                subscribers.computeIfAbsent(entries.get(0).get("modId"), id -> new ArrayList<>())
                        .addAll(subscribers.getOrDefault("", List.of()));
                for (Config entry : entries) {
                    String modId = entry.get("modId");
                    List<String> dependencies = new ArrayList<>();
                    List<Config> declared = toml.getOrElse(List.of("dependencies", modId), List.of());
                    for (Config dependency : declared) dependencies.add(dependency.get("modId"));
                    mods.add(new Scanned(modId, entry.getOrElse("version", "0"), dependencies, modClasses.get(modId),
                            subscribers.getOrDefault(modId, List.of())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** Reads the annotations of every class under the root that holds the mods.toml, without loading them. */
    private static void scanClasses(URL modsToml, Map<String, String> modClasses, Map<String, List<String>> subscribers) throws IOException {
        String text = modsToml.toString();
        URI root = URI.create(text.substring(0, text.length() - "META-INF/neoforge.mods.toml".length()));
        FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(URI.create(text.substring(0, text.indexOf("!/"))), Map.of()) : null;
        try (Stream<Path> files = Files.walk(jar != null ? jar.getPath("/") : Path.of(root))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String[] found = new String[2];
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        int slot = descriptor.equals("Lnet/neoforged/fml/common/Mod;") ? 0
                                : descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;") ? 1 : -1;
                        if (slot < 0) return null;
                        found[slot] = "";
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if (name.equals("value") || name.equals("modid")) found[slot] = (String) value;
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
                String className = reader.getClassName().replace('/', '.');
                // When two classes give @Mod the same id, the one scanned later replaces the
                // earlier, so one entry class is constructed per mod, while NeoForge allows
                // several.
                if (found[0] != null) modClasses.put(found[0], className);
                if (found[1] != null) subscribers.computeIfAbsent(found[1], id -> new ArrayList<>()).add(className);
            }
        } finally {
            if (jar != null) jar.close();
        }
    }

    private ModLoader() {}
}
