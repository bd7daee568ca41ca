// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayerMP;

/** The players online and the operators. */
public class ServerConfigurationManager {
    public final List field_72404_b = new CopyOnWriteArrayList<EntityPlayerMP>();
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();

    /** The online player with that name, ignoring case, or null. */
    public EntityPlayerMP func_152612_a(String name) {
        for (Object player : field_72404_b) {
            if (((EntityPlayerMP) player).func_70005_c_().equalsIgnoreCase(name)) {
                return (EntityPlayerMP) player;
            }
        }
        return null;
    }

    public boolean func_152596_g(GameProfile profile) {
        return operators.contains(profile.getId());
    }

    public void setOperator(GameProfile profile, boolean op) {
        if (op) {
            operators.add(profile.getId());
        } else {
            operators.remove(profile.getId());
        }
    }
}
