// Stand-in for Minecraft 1.20.1's EditBox.
package net.minecraft.client.gui.components;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /**
     * Unlike the game's setValue, there is no filter that can reject the text and no responder
     * told of the change.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            setValue(value);
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    /** Inserts the character at the cursor (control characters and the section sign are refused). */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursorPos) + codePoint + value.substring(cursorPos);
            cursorPos++;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only Backspace, Left and Right are handled; the game's EditBox also handles Delete,
        // Home, End, Ctrl word jumps and the select-all, copy, cut and paste shortcuts.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Puts the cursor at the clicked character.
        int offset = (int) mouseX - getX() - 4;
        // Clicking only moves the cursor; the game's EditBox also selects text with Shift and
        // draws the selection.
        cursorPos = font.plainSubstrByWidth(value, Math.max(0, offset)).length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        // Shows the end of the text before the cursor when it does not fit.
        int room = width - 8;
        String before = value.substring(0, cursorPos);
        int start = 0;
        while (font.width(before.substring(start)) > room) {
            start++;
        }
        String shown = font.plainSubstrByWidth(value.substring(start), room);
        int textY = y + (height - 8) / 2;
        graphics.drawString(font, shown, x + 4, textY, 0xFFE0E0E0, true);
        if (isFocused() && Util.getMillis() / 300 % 2 == 0) {
            int cursorX = x + 4 + font.width(value.substring(start, cursorPos));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }
}
