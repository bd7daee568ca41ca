// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;

/**
 * One packet channel between the integrated server and its own client. A message is written with
 * toBytes into a real ByteBuf, behind its one-byte id, and a new instance read from those bytes
 * with fromBytes goes to the handler registered for the receiving side.
 */
public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Class<?>, Integer> ids = new HashMap<>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<>();
    private final Map<Integer, IMessageHandler<IMessage, IMessage>> handlers = new HashMap<>();
    private final Map<Integer, Side> sides = new HashMap<>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handlerClass, Class<REQ> messageType, int discriminator, Side side) {
        if (types.containsKey(discriminator)) {
            throw new IllegalArgumentException("Channel " + name + ": id " + discriminator + " is already registered");
        }
        try {
            handlers.put(discriminator, (IMessageHandler<IMessage, IMessage>) handlerClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Channel " + name + ": cannot create " + handlerClass.getName(), e);
        }
        ids.put(messageType, discriminator);
        types.put(discriminator, messageType);
        sides.put(discriminator, side);
    }

    /** Client-bound. Only the client's own player has a client in this process. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the client's own player gets the message, and a message for any other player is
        // dropped without notice; Forge sends it to whichever connected player is named.
        if (mc.field_71439_g == null || player == null || !mc.field_71439_g.func_70005_c_().equals(player.func_70005_c_())) {
            return;
        }
        synchronized (mc) {
            deliver(message, Side.CLIENT, null);
        }
    }

    /** Server-bound, from the client's own player. */
    public void sendToServer(IMessage message) {
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (mc.field_71439_g == null || server == null) {
            return;
        }
        EntityPlayerMP player = server.func_71203_ab().func_152612_a(mc.field_71439_g.func_70005_c_());
        if (player != null) {
            deliver(message, Side.SERVER, player.field_71135_a);
        }
    }

    private void deliver(IMessage message, Side side, NetHandlerPlayServer connection) {
        Integer id = ids.get(message.getClass());
        if (id == null) {
            throw new IllegalArgumentException("Channel " + name + ": " + message.getClass().getName() + " is not registered");
        }
        if (sides.get(id) != side) {
            throw new IllegalStateException("Channel " + name + ": " + message.getClass().getSimpleName() + " is handled on " + sides.get(id) + ", not " + side);
        }
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(id);
        message.toBytes(buf);
        int readId = buf.readUnsignedByte();
        IMessage received;
        try {
            received = types.get(readId).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Channel " + name + ": cannot create " + types.get(readId).getName(), e);
        }
        received.fromBytes(buf);
        // The handler runs at once on the calling thread, and its reply goes back the same way; in
        // Forge 1.7.10 the packet crosses the connection and the handler runs on a network thread.
        IMessage reply = handlers.get(readId).onMessage(received, new MessageContext(connection, side));
        if (reply != null) {
            if (side == Side.SERVER) {
                sendTo(reply, connection.field_147369_b);
            } else {
                sendToServer(reply);
            }
        }
    }
}
