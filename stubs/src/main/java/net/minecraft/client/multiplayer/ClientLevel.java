// Stand-in for Minecraft 1.20.1's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

/** The client's world: here only its clock. */
public class ClientLevel {
    private long gameTime;

    public long getGameTime() {
        return gameTime;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
    }
}
