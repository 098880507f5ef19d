/*
 * Horizontal slider widget that snaps to one of a fixed set of string options, drawn as a label
 * and current value above a line with ticks, option labels and a knob. Clicking or dragging picks
 * the tick nearest the cursor, the left and right arrow keys step by one, and each real change is
 * reported through onChanged, while the public setter changes the index without notifying. The
 * recommended option gets a green mark under its tick and a suffix on the value text.
 */
package com.LorsaFen.playerview.client;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class PlayerViewOptionLine extends AbstractWidget {
    private final Component label;
    private final String[] options;
    private final int recommendedIndex;
    private final IntConsumer onChanged;

    private int selectedIndex;

    public PlayerViewOptionLine(int x, int y, int width, Component label, String[] options, int selectedIndex, int recommendedIndex, IntConsumer onChanged) {
        // Fixed height 38: label row at the top, the line at +22, option labels at +35.
        super(x, y, width, 38, label);
        this.label = label;
        this.options = options;
        // The starting index is clamped into the options range.
        this.selectedIndex = clamp(selectedIndex, 0, options.length - 1);
        // Not clamped; an index outside the options simply gets no green mark and no suffix.
        this.recommendedIndex = recommendedIndex;
        this.onChanged = onChanged;
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Silent so code can sync the widget to a value without triggering the change callback.
        setSelectedIndex(selectedIndex, false);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        int textColor = active ? 0xFFFFFFFF : 0xFF888888;
        String selected = options[selectedIndex] + (selectedIndex == recommendedIndex ? Component.translatable("screen.playerview.recommended_suffix").getString() : "");

        graphics.drawString(minecraft.font, label, getX(), getY(), textColor, false);
        // The current value is right-aligned against the widget's right edge.
        graphics.drawString(minecraft.font, Component.literal(selected), getX() + getWidth() - minecraft.font.width(selected), getY(), 0xFFDDDDDD, false);

        int lineY = getY() + 22;
        int startX = lineStart();
        int endX = lineEnd();
        graphics.fill(startX, lineY - 1, endX, lineY + 1, 0xFF555555);

        for (int i = 0; i < options.length; i++) {
            int x = optionX(i);
            int color = i == selectedIndex ? 0xFFFFB000 : 0xFFAAAAAA;
            int tickHeight = i == selectedIndex ? 7 : 5;
            graphics.fill(x - 1, lineY - tickHeight, x + 1, lineY + tickHeight, color);

            if (i == recommendedIndex) {
                graphics.fill(x - 3, lineY + 9, x + 4, lineY + 11, 0xFF55DD55);
            }

            int labelWidth = minecraft.font.width(options[i]);
            // Each label is centred on its tick but pushed inward so the first and last labels
            // stay within the widget.
            int labelX = clamp(x - labelWidth / 2, getX(), getX() + getWidth() - labelWidth);
            graphics.drawString(minecraft.font, options[i], labelX, lineY + 13, i == selectedIndex ? 0xFFFFD27A : 0xFFBBBBBB, false);
        }

        int knobX = optionX(selectedIndex);
        graphics.fill(knobX - 4, lineY - 4, knobX + 5, lineY + 5, 0xFFE08000);
        graphics.fill(knobX - 2, lineY - 2, knobX + 3, lineY + 3, 0xFFFFFFFF);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        chooseNearest(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        chooseNearest(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            // setSelectedIndex clamps, so pressing at either end changes nothing and fires no
            // callback.
            setSelectedIndex(selectedIndex - 1, true);
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            setSelectedIndex(selectedIndex + 1, true);
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    private void chooseNearest(double mouseX) {
        // Linear scan for the tick closest to the cursor; the strict comparison means a tie keeps
        // the lower index.
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < options.length; i++) {
            double distance = Math.abs(mouseX - optionX(i));
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        setSelectedIndex(nearest, true);
    }

    private void setSelectedIndex(int selectedIndex, boolean notify) {
        int next = clamp(selectedIndex, 0, options.length - 1);
        // Returning early means a drag that stays on one tick does not fire onChanged repeatedly.
        if (this.selectedIndex == next) {
            return;
        }

        this.selectedIndex = next;
        if (notify) {
            onChanged.accept(next);
        }
    }

    private int optionX(int index) {
        if (options.length <= 1) {
            // A single option sits in the middle of the line, which also avoids dividing by zero
            // below.
            return (lineStart() + lineEnd()) / 2;
        }
        // Ticks are spread evenly between the line ends; e.g. x 0, width 200 gives a line from 12
        // to 188, and with 5 options index 2 sits at 12 + round(176 * 0.5) = 100.
        return lineStart() + Math.round((lineEnd() - lineStart()) * (index / (float) (options.length - 1)));
    }

    private int lineStart() {
        return getX() + 12;
    }

    private int lineEnd() {
        return getX() + getWidth() - 12;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
