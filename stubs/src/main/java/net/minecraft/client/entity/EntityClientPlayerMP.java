// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.entity;

/** The client's own player. */
public class EntityClientPlayerMP {
    private final String name;

    public EntityClientPlayerMP(String name) {
        this.name = name;
    }

    public String func_70005_c_() {
        return name;
    }
}
