// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.entity;

/** Anything in the world: players and mobs. */
public class Entity {
}
