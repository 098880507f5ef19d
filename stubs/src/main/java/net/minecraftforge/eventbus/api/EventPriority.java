// Stand-in for Forge 47's (eventbus) EventPriority.
package net.minecraftforge.eventbus.api;

/** Listeners run in this order, highest first. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
