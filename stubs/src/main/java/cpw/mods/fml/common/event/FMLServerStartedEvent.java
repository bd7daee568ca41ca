// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package cpw.mods.fml.common.event;

import cpw.mods.fml.relauncher.Side;

public class FMLServerStartedEvent extends FMLStateEvent {
    public FMLServerStartedEvent(Side side) {
        super(side);
    }
}
