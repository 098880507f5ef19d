// Stand-in for Forge 47's FMLEnvironment.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host program before it constructs the mod (not final here, so tests can pick a side). */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
