package com.LorsaFen.playerview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.LorsaFen.playerview.client.PlayerViewOptionLine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class OptionLineTest {
    /**
     * Five options on a 200-wide line sit at 12, 56, 100, 144 and 188.
     */
    @Test
    void clicksPickTheNearestOptionAndArrowsStepWithinTheEnds() {
        List<Integer> changes = new ArrayList<>();
        PlayerViewOptionLine line = new PlayerViewOptionLine(0, 0, 200, Component.literal("FPS"),
                new String[]{"15", "20", "24", "30", "60"}, 2, 2, changes::add);

        line.mouseClicked(70, 22, 0);
        assertEquals(1, line.selectedIndex());
        // Halfway between two ticks goes to the lower one; a click on the selected one fires nothing.
        line.mouseClicked(122, 22, 0);
        assertEquals(2, line.selectedIndex());
        line.mouseClicked(110, 22, 0);
        // The right arrow stops at the last option.
        line.keyPressed(262, 0, 0);
        line.keyPressed(262, 0, 0);
        line.keyPressed(262, 0, 0);
        assertEquals(4, line.selectedIndex());
        line.keyPressed(263, 0, 0);
        assertEquals(List.of(1, 2, 3, 4, 3), changes);
    }
}
