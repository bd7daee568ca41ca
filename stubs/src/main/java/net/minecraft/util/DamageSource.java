// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    public final String damageType;
    private final Entity attacker;

    public DamageSource(String damageType, Entity attacker) {
        this.damageType = damageType;
        this.attacker = attacker;
    }

    /** Who dealt the damage, or null. */
    public Entity func_76346_g() {
        return attacker;
    }
}
