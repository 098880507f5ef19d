// Stand-in for Forge 47's RenderHandEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderHandEvent extends Event {
}
