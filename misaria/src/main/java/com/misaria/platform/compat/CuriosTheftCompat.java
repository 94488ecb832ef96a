/*
 * Bridges to the Curios equipped-slot handler by reflection. handler resolves the handler, and
 * invoke calls a method on it by name and argument count. slots lists non-empty stacks as copies.
 * extract empties a slot. insertRemainder performs a real insert and returns what did not fit.
 * insert first simulates, then commits through insertRemainder only when the whole stack fits.
 * Every path returns an empty or unchanged result when Curios is absent or the reflective calls do
 * not match.
 */
package com.misaria.platform.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Reflection bridge to Curios' equipped-slot handler, so no compile-time dependency on Curios is needed.
 */
public final class CuriosTheftCompat {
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
        // Null or empty stacks are skipped but indices stay the handler's own, so they can be
        // passed straight back to extract or insert.
        if (stack != null && !stack.isEmpty()) result.add(new Slot(i, stack.copy()));
      }
      return result;
    } catch (RuntimeException | ReflectiveOperationException ignored) {
      return List.of();
    }
  }

  public static ItemStack extract(LivingEntity owner, int index) {
    Object handler = handler(owner);
    if (handler == null) return ItemStack.EMPTY;
    try {
      Object stacks = invoke(handler, "getEquippedCurios");
      // Integer.MAX_VALUE as the amount with simulate false takes the entire stack from the slot.
      Object result = invoke(stacks, "extractItem", index, Integer.MAX_VALUE, false);
      return result instanceof ItemStack stack ? stack : ItemStack.EMPTY;
    } catch (RuntimeException | ReflectiveOperationException ignored) {
      return ItemStack.EMPTY;
    }
  }

  public static boolean insert(LivingEntity owner, int index, ItemStack stack) {
    Object handler = handler(owner);
    if (handler == null || stack.isEmpty()) return false;
    try {
      Object stacks = invoke(handler, "getEquippedCurios");
      // Simulated insert first; only commit when the whole stack fits.
      Object preview = invoke(stacks, "insertItem", index, stack.copy(), true);
      // If the simulation would leave, say, 3 items over, nothing is placed and false is returned.
      if (!(preview instanceof ItemStack remaining) || !remaining.isEmpty()) return false;
      // The commit resolves the handler again and reports success only when the real remainder is
      // empty too.
      return insertRemainder(owner, index, stack).isEmpty();
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return false;
    }
  }

  public static ItemStack insertRemainder(LivingEntity owner, int index, ItemStack stack) {
    Object handler = handler(owner);
    // Returning a copy of the input signals that nothing was placed; for an empty input this is
    // itself empty.
    if (handler == null || stack.isEmpty()) return stack.copy();
    try {
      Object stacks = invoke(handler, "getEquippedCurios");
      Object remaining = invoke(stacks, "insertItem", index, stack.copy(), false);
      // A result that is not an ItemStack is treated as nothing inserted, so the full copy comes
      // back as leftover.
      return remaining instanceof ItemStack leftover ? leftover : stack.copy();
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return stack.copy();
    }
  }

  private static Object handler(LivingEntity owner) {
    if (!ModList.get().isLoaded("curios")) return null;
    try {
      Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
      Method method = api.getMethod("getCuriosInventory", LivingEntity.class);
      Object value = method.invoke(null, owner);
      // An empty Optional becomes null, which every public method treats like Curios being absent.
      return value instanceof Optional<?> optional ? optional.orElse(null) : value;
    } catch (LinkageError | ReflectiveOperationException ignored) {
      return null;
    }
  }

  private static Object invoke(Object owner, String methodName, Object... args)
      throws ReflectiveOperationException {
    for (Method method : owner.getClass().getMethods()) {
      // Only name and arity are checked, so the first matching overload from getMethods is invoked
      // with the boxed arguments.
      if (!method.getName().equals(methodName) || method.getParameterCount() != args.length)
        continue;
      return method.invoke(owner, args);
    }
    throw new NoSuchMethodException(methodName);
  }

  private CuriosTheftCompat() {}
}
