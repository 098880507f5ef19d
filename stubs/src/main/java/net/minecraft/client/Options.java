// Stand-in for Minecraft 1.20.1's Options.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public boolean hideGui;
}
