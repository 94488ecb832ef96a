// Stand-in for the game's mixin system: a Java agent that applies the accessor mixins the mods' mixin configs list.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Other mixins are joined (listed, their targets present) but not applied: the stand-ins don't
 * hold the host's method bodies they inject into.
 */
public final class AccessorMixinAgent {
    private record Accessor(String mixin, String method, String descriptor, String field, boolean mutable) {}

    /** Target class internal name to the accessors it gains. */
    private static final Map<String, List<Accessor>> ACCESSORS = new HashMap<>();

    public static void premain(String arguments, Instrumentation instrumentation) {
        try {
            for (URL modsToml : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
                Config toml;
                try (InputStream in = modsToml.openStream()) {
                    toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                List<Config> mixins = toml.getOrElse("mixins", List.of());
                for (Config mixin : mixins) readMixinConfig(mixin.get("config"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                List<Accessor> accessors = className == null ? null : ACCESSORS.get(className);
                return accessors == null ? null : apply(bytes, accessors);
            }
        });
    }

    private static void readMixinConfig(String name) throws IOException {
        JsonObject config;
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing mixin config " + name);
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        for (String section : List.of("mixins", "client", "server")) {
            if (!config.has(section)) continue;
            for (JsonElement entry : config.getAsJsonArray(section)) readMixin((pkg + "." + entry.getAsString()).replace('.', '/'));
        }
    }

    private static void readMixin(String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(mixin + ".class")) {
            if (in == null) throw new IOException("Missing mixin class " + mixin);
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        AnnotationNode annotation = find(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (annotation == null) return;
        for (int i = 0; i < annotation.values.size(); i += 2) {
            Object value = annotation.values.get(i + 1);
            if (annotation.values.get(i).equals("value")) {
                for (Object type : (List<?>) value) targets.add(((Type) type).getInternalName());
            } else if (annotation.values.get(i).equals("targets")) {
                for (Object target : (List<?>) value) targets.add(((String) target).replace('.', '/'));
            }
        }
        for (MethodNode method : node.methods) {
            AnnotationNode accessor = find(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
            if (accessor == null) continue;
            String field = accessor.values == null ? fieldName(method.name) : (String) accessor.values.get(1);
            boolean mutable = find(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mutable;") != null;
            for (String target : targets) {
                ACCESSORS.computeIfAbsent(target, key -> new ArrayList<>())
                        .add(new Accessor(mixin, method.name, method.desc, field, mutable));
            }
        }
    }

    private static AnnotationNode find(List<AnnotationNode> visible, List<AnnotationNode> invisible, String descriptor) {
        for (List<AnnotationNode> annotations : java.util.Arrays.asList(visible, invisible)) {
            if (annotations == null) continue;
            for (AnnotationNode annotation : annotations) if (annotation.desc.equals(descriptor)) return annotation;
        }
        return null;
    }

    /** getFoo, setFoo and isFoo give foo, as the accessor convention does. */
    private static String fieldName(String method) {
        String bare = method.substring(method.indexOf('$') + 1).replaceFirst("^(get|set|is)", "");
        return Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }

    private static byte[] apply(byte[] bytes, List<Accessor> accessors) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        String owner = reader.getClassName();
        Map<String, String> fieldTypes = new HashMap<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                List<String> all = new ArrayList<>(interfaces == null ? List.of() : List.of(interfaces));
                for (Accessor accessor : accessors) if (!all.contains(accessor.mixin())) all.add(accessor.mixin());
                super.visit(version, access, name, signature, superName, all.toArray(String[]::new));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                fieldTypes.put(name, descriptor);
                for (Accessor accessor : accessors) {
                    if (accessor.field().equals(name) && accessor.mutable()) access &= ~Opcodes.ACC_FINAL;
                }
                return super.visitField(access, name, descriptor, signature, value);
            }

            @Override
            public void visitEnd() {
                for (Accessor accessor : accessors) {
                    Type field = Type.getType(fieldTypes.get(accessor.field()));
                    MethodVisitor method = super.visitMethod(Opcodes.ACC_PUBLIC, accessor.method(), accessor.descriptor(), null, null);
                    method.visitCode();
                    method.visitVarInsn(Opcodes.ALOAD, 0);
                    if (Type.getReturnType(accessor.descriptor()).equals(Type.VOID_TYPE)) {
                        method.visitVarInsn(field.getOpcode(Opcodes.ILOAD), 1);
                        method.visitFieldInsn(Opcodes.PUTFIELD, owner, accessor.field(), field.getDescriptor());
                        method.visitInsn(Opcodes.RETURN);
                    } else {
                        method.visitFieldInsn(Opcodes.GETFIELD, owner, accessor.field(), field.getDescriptor());
                        method.visitInsn(field.getOpcode(Opcodes.IRETURN));
                    }
                    method.visitMaxs(0, 0);
                    method.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }

    private AccessorMixinAgent() {}
}
