// Stand-in for NeoForge's MobEffectEvent: events about effects on a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    public static class Applicable extends MobEffectEvent {
        private final Entity effectSource;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance, Entity effectSource) {
            super(living, effectInstance);
            this.effectSource = effectSource;
        }

        public Entity getEffectSource() { return effectSource; }

        public Result getResult() { return result; }

        public void setResult(Result result) { this.result = result; }

        public boolean getApplicationResult() {
            if (result == Result.DEFAULT) return getEntity().canBeAffected(effectInstance);
            return result == Result.APPLY;
        }

        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }
    }
}
