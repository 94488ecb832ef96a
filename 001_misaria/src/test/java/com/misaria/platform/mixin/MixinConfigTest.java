package com.misaria.platform.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import static org.junit.jupiter.api.Assertions.*;

/** misaria.mixins.json lists every mixin of the folder, and each target holds what its mixin names. */
class MixinConfigTest {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/";
    private static final Set<String> INJECTORS = Set.of(MIXIN + "injection/Inject;", MIXIN + "injection/Redirect;",
            MIXIN + "injection/ModifyVariable;", "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;");

    @Test
    void theConfigListsEveryMixinClassAndEachTargetHoldsTheNamedMethodsAndShadowedMembers() throws Exception {
        JsonObject config;
        try (InputStream in = loader().getResourceAsStream("misaria.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        for (String section : List.of("mixins", "client", "server")) {
            if (config.has(section)) config.getAsJsonArray(section).forEach(entry -> listed.add(entry.getAsString()));
        }
        Set<String> inFolder = new TreeSet<>();
        try (Stream<Path> files = Files.list(Path.of(loader().getResource(pkg.replace('.', '/') + "/RangedAttributeAccessor.class").toURI()).getParent())) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassNode node = node(Files.readAllBytes(file));
                if (annotation(node.invisibleAnnotations, MIXIN + "Mixin;") != null) inFolder.add(node.name.substring(node.name.lastIndexOf('/') + 1));
            }
        }
        assertEquals(27, listed.size());
        assertEquals(inFolder, new TreeSet<>(listed), "every mixin in the folder, each once, and no other");

        List<String> problems = new ArrayList<>();
        for (String name : listed) {
            ClassNode mixin;
            try (InputStream in = loader().getResourceAsStream((pkg + "." + name).replace('.', '/') + ".class")) {
                mixin = node(in.readAllBytes());
            }
            for (Class<?> target : targets(mixin, problems)) check(mixin, target, problems);
        }
        assertEquals(List.of(), problems);
    }

    private static void check(ClassNode mixin, Class<?> target, List<String> problems) {
        String where = mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + " -> " + target.getSimpleName() + ": ";
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations, MIXIN + "Shadow;") == null && annotation(field.invisibleAnnotations, MIXIN + "Shadow;") == null) continue;
            boolean found = Arrays.stream(target.getDeclaredFields()).anyMatch(candidate -> candidate.getName().equals(field.name)
                    && Type.getDescriptor(candidate.getType()).equals(field.desc)
                    && Modifier.isStatic(candidate.getModifiers()) == ((field.access & 8) != 0));
            if (!found) problems.add(where + "shadowed field " + field.name + " " + field.desc);
        }
        for (MethodNode method : mixin.methods) {
            List<AnnotationNode> annotations = new ArrayList<>();
            if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
            if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(MIXIN + "Shadow;")) {
                    if (declared(target, method.name, method.desc, (method.access & 8) != 0).isEmpty()) problems.add(where + "shadowed method " + method.name + method.desc);
                } else if (annotation.desc.equals(MIXIN + "gen/Accessor;")) {
                    Type type = Type.getArgumentTypes(method.desc).length == 1 ? Type.getArgumentTypes(method.desc)[0] : Type.getReturnType(method.desc);
                    String fieldName = (String) value(annotation, "value");
                    if (Arrays.stream(target.getDeclaredFields()).noneMatch(field -> field.getName().equals(fieldName)
                            && Type.getDescriptor(field.getType()).equals(type.getDescriptor()))) problems.add(where + "accessed field " + fieldName);
                } else if (INJECTORS.contains(annotation.desc)) {
                    for (Object spec : (List<?>) value(annotation, "method")) injector(annotation, method, (String) spec, target, where, problems);
                }
            }
        }
    }

    /** The named method exists on the target (with the descriptor given, or else the handler's arguments) and so does an invoked method it names. */
    private static void injector(AnnotationNode annotation, MethodNode handler, String spec, Class<?> target, String where, List<String> problems) {
        String name = spec.contains("(") ? spec.substring(0, spec.indexOf('(')) : spec;
        List<Method> candidates = declared(target, name, spec.contains("(") ? spec.substring(spec.indexOf('(')) : null, (handler.access & 8) != 0);
        if (!spec.contains("(") && annotation.desc.endsWith("Inject;")) {
            List<String> arguments = new ArrayList<>();
            for (Type argument : Type.getArgumentTypes(handler.desc)) {
                if (argument.getInternalName().startsWith("org/spongepowered/asm/mixin/injection/callback/")) break;
                arguments.add(argument.getDescriptor());
            }
            candidates = candidates.stream().filter(method -> Arrays.stream(method.getParameterTypes()).map(Type::getDescriptor).toList().equals(arguments)).toList();
        }
        if (candidates.isEmpty()) problems.add(where + "method " + spec + " for " + handler.name);
        Object at = value(annotation, "at");
        for (Object point : at instanceof List<?> list ? list : List.of(at)) {
            String invoked = (String) value((AnnotationNode) point, "target");
            if (invoked == null) continue;
            Type owner = Type.getType(invoked.substring(0, invoked.indexOf(';') + 1));
            String member = invoked.substring(invoked.indexOf(';') + 1);
            Class<?> type = load(owner.getClassName(), problems);
            if (type != null && hierarchy(type).stream().noneMatch(method -> (method.getName() + Type.getMethodDescriptor(method)).equals(member))) {
                problems.add(where + "invoked " + invoked);
            }
        }
    }

    private static List<Method> declared(Class<?> target, String name, String descriptor, boolean isStatic) {
        return Arrays.stream(target.getDeclaredMethods()).filter(method -> method.getName().equals(name)
                && (descriptor == null || Type.getMethodDescriptor(method).equals(descriptor))
                && Modifier.isStatic(method.getModifiers()) == isStatic).toList();
    }

    private static List<Method> hierarchy(Class<?> type) {
        List<Method> methods = new ArrayList<>(Arrays.asList(type.getMethods()));
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) methods.addAll(Arrays.asList(cursor.getDeclaredMethods()));
        return methods;
    }

    private static List<Class<?>> targets(ClassNode mixin, List<String> problems) {
        AnnotationNode annotation = annotation(mixin.invisibleAnnotations, MIXIN + "Mixin;");
        List<Class<?>> targets = new ArrayList<>();
        if (value(annotation, "value") instanceof List<?> types) for (Object type : types) targets.add(load(((Type) type).getClassName(), problems));
        if (value(annotation, "targets") instanceof List<?> names) for (Object name : names) targets.add(load((String) name, problems));
        if (targets.isEmpty()) problems.add(mixin.name + " names no target");
        targets.removeIf(java.util.Objects::isNull);
        return targets;
    }

    private static Class<?> load(String name, List<String> problems) {
        try {
            return Class.forName(name, false, loader());
        } catch (ClassNotFoundException e) {
            problems.add("missing class " + name);
            return null;
        }
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation == null || annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        return null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        return annotations == null ? null : annotations.stream().filter(node -> node.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        return node;
    }

    private static ClassLoader loader() {
        return MixinConfigTest.class.getClassLoader();
    }
}
