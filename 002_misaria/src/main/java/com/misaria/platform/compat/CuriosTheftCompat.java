/*
 * Reflectively reaches the Curios inventory of a living entity. handler resolves the
 * equipped-curios handler through CuriosApi, and invoke calls its methods by name. slots, extract
 * and insert each resolve the handler first. When Curios is not loaded or any reflective step
 * fails, they return no slots, an empty stack, or false instead of throwing.
 */
package com.misaria.platform.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/** Reflection-only CuriosApi boundary; strictly no-op while Curios is absent. */
public final class CuriosTheftCompat {
    /**
     * index is the handler slot number to pass back to extract or insert; display is a copy taken
     * when the list was built.
     */
    public record Slot(int index, ItemStack display) {}

    public static List<Slot> slots(LivingEntity owner) {
        Object handler = handler(owner);
        if (handler == null) return List.of();
        try {
            Object stacks = invoke(handler, "getEquippedCurios");
            int count = ((Number) invoke(stacks, "getSlots")).intValue();
            List<Slot> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ItemStack stack = (ItemStack) invoke(stacks, "getStackInSlot", i);
                // Empty and null slots are skipped but keep their numbering, so items in slots 1
                // and 3 of four yield two entries with indices 1 and 3.
                if (stack != null && !stack.isEmpty()) result.add(new Slot(i, stack.copy()));
            }
            return result;
        } catch (RuntimeException | ReflectiveOperationException ignored) {
            // Curios API did not match; report no slots.
            return List.of();
        }
    }

    public static ItemStack extract(LivingEntity owner, int index) {
        Object handler = handler(owner);
        if (handler == null) return ItemStack.EMPTY;
        try {
            Object stacks = invoke(handler, "getEquippedCurios");
            // Asking for Integer.MAX_VALUE with simulate false removes the whole stack in the
            // slot; a result that is not an ItemStack becomes EMPTY.
            return invoke(stacks, "extractItem", index, Integer.MAX_VALUE, false) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        } catch (RuntimeException | ReflectiveOperationException ignored) {
            return ItemStack.EMPTY;
        }
    }

    public static boolean insert(LivingEntity owner, int index, ItemStack stack) {
        Object handler = handler(owner);
        if (handler == null || stack.isEmpty()) return false;
        try {
            Object stacks = invoke(handler, "getEquippedCurios");
            // Only a copy reaches Curios, so the caller's stack is untouched; success needs the
            // returned remainder to be an empty ItemStack.
            return invoke(stacks, "insertItem", index, stack.copy(), false) instanceof ItemStack remainder && remainder.isEmpty();
        } catch (RuntimeException | ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static Object handler(LivingEntity owner) {
        if (!ModList.get().isLoaded("curios")) return null;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method method = api.getMethod("getCuriosInventory", LivingEntity.class);
            Object value = method.invoke(null, owner);
            // An empty Optional becomes null, which callers treat like an absent mod.
            return value instanceof Optional<?> optional ? optional.orElse(null) : value;
        } catch (LinkageError | ReflectiveOperationException ignored) {
            // Keep this optional dependency reflective and non-fatal.
            return null;
        }
    }

    private static Object invoke(Object owner, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : owner.getClass().getMethods()) {
            // Parameter types are not compared; among same-arity overloads, whichever getMethods
            // lists first is called.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private CuriosTheftCompat() {}
}
