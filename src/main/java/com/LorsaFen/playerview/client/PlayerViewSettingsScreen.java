/*
 * Settings screen that edits a copy of the client config and writes it back when Done, Escape or
 * the layout-editor button is used. Each widget is registered with a logical, unscrolled y.
 * Scrolling changes scrollOffset and moves every widget to logical y minus that offset, while
 * labels are offset at draw time. On apply, values are read back from the option lines and text
 * box, mapped through the fixed FPS and resolution tables, saved, and then pushed to
 * PlayerViewState.
 */
package com.LorsaFen.playerview.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlayerViewSettingsScreen extends Screen {
    /**
     * Only these values can be saved. A config value outside the table is shown as, and saved as,
     * the nearest entry.
     */
    private static final int[] FPS_VALUES = new int[] { 15, 20, 24, 30, 45, 60 };
    private static final Resolution[] RESOLUTIONS = new Resolution[] {
            new Resolution("360p", 640, 360),
            new Resolution("480p", 854, 480),
            new Resolution("540p", 960, 540),
            new Resolution("720p", 1280, 720),
            new Resolution("900p", 1600, 900),
            new Resolution("1080p", 1920, 1080)
    };

    private final Screen parent;
    private final List<Label> labels = new ArrayList<>();
    private final List<EditBox> boxes = new ArrayList<>();
    /**
     * Holds each widget's logical y, so relayoutWidgets can place widgets again after a scroll
     * without drifting.
     */
    private final List<WidgetPosition> widgetPositions = new ArrayList<>();

    /**
     * The copy being edited. Widget callbacks write here, and nothing reaches the stored config
     * until applyAndSave.
     */
    private PlayerViewClientConfig working;
    private Button showNameButton;
    private PlayerViewOptionLine fpsLine;
    private PlayerViewOptionLine resolutionLine;
    private EditBox noSignalTextBox;
    /**
     * Pixels scrolled down, kept within 0 to maxScroll. It survives a re-run of init, where it is
     * clamped again against the new maxScroll.
     */
    private int scrollOffset;
    private int maxScroll;
    private int contentLeft;
    private int contentWidth;

    public PlayerViewSettingsScreen(Screen parent) {
        super(Component.translatable("screen.playerview.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The lists are cleared because init can run more than once. Each run also replaces
        // working with a fresh copy of the saved config, so edits not yet applied are dropped.
        this.labels.clear();
        this.boxes.clear();
        this.widgetPositions.clear();
        this.working = PlayerViewClientConfig.get().copy();

        // Row width is the screen width minus 36, clamped to 260..420. For example, a width of 300
        // gives 264 and a width of 1000 gives 420. Below 296 it stays at 260 and left becomes
        // negative: a width of 200 gives left = -30.
        int rowWidth = Math.min(420, Math.max(260, this.width - 36));
        int left = (this.width - rowWidth) / 2;
        int y = 34;
        this.contentLeft = left;
        this.contentWidth = rowWidth;

        Component showNameLabel = Component.translatable("screen.playerview.show_name");
        this.labels.add(new Label(showNameLabel, left, y, 0xFFFFFFFF, true));
        int showNameButtonWidth = 96;
        // Places the button 18px past the label but keeps it inside the row. With left 100, row
        // 420 and label width 60, the value 178 lies within [108, 424] and is used as is.
        int showNameButtonX = clamp(left + this.font.width(showNameLabel) + 18, left + 8, left + rowWidth - showNameButtonWidth);
        this.showNameButton = this.addPositionedWidget(Button.builder(this.showNameMessage(), button -> {
            this.working.showName = !this.working.showName;
            button.setMessage(this.showNameMessage());
        }).bounds(showNameButtonX, y - 6, showNameButtonWidth, 20).build(), y - 6);

        int fpsY = y + 42;
        this.fpsLine = this.addPositionedWidget(new PlayerViewOptionLine(left, fpsY, rowWidth, Component.translatable("screen.playerview.stream_fps"), fpsLabels(), closestFpsIndex(this.working.streamFps), closestFpsIndex(PlayerViewClientConfig.RECOMMENDED_FPS), index -> this.working.streamFps = FPS_VALUES[index]), fpsY);

        int resolutionY = y + 90;
        this.resolutionLine = this.addPositionedWidget(new PlayerViewOptionLine(left, resolutionY, rowWidth, Component.translatable("screen.playerview.stream_resolution"), resolutionLabels(), closestResolutionIndex(this.working.streamWidth, this.working.streamHeight), closestResolutionIndex(PlayerViewClientConfig.RECOMMENDED_STREAM_WIDTH, PlayerViewClientConfig.RECOMMENDED_STREAM_HEIGHT), index -> {
            this.working.streamWidth = RESOLUTIONS[index].width();
            this.working.streamHeight = RESOLUTIONS[index].height();
        }), resolutionY);

        int noSignalY = y + 154;
        this.noSignalTextBox = this.addEditBox(Component.translatable("screen.playerview.no_signal_text"), this.working.noSignalText, left, noSignalY, rowWidth, 20, 128);

        int actionY = y + 210;
        this.addPositionedWidget(Button.builder(Component.translatable("screen.playerview.layout_editor"), button -> {
            this.applyAndSave();
            Minecraft.getInstance().setScreen(new PlayerViewLayoutEditorScreen(this));
        }).bounds(left, actionY, 180, 20).build(), actionY);
        this.addPositionedWidget(Button.builder(Component.translatable("screen.playerview.reset"), button -> this.resetToDefaults())
                .bounds(left + Math.max(0, rowWidth - 220), actionY, 100, 20)
                .build(), actionY);
        this.addPositionedWidget(Button.builder(Component.translatable("screen.playerview.done"), button -> {
            this.applyAndSave();
            Minecraft.getInstance().setScreen(this.parent);
        }).bounds(left + rowWidth - 100, actionY, 100, 20).build(), actionY);
        // Scrolling is needed only when the action row's bottom (actionY + 26) passes height - 18.
        // For example, actionY 244 and height 240 give 270 - 222 = 48.
        this.maxScroll = Math.max(0, actionY + 26 - (this.height - 18));
        this.scrollOffset = clamp(this.scrollOffset, 0, this.maxScroll);
        this.relayoutWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
        for (Label label : this.labels) {
            int drawY = this.visibleY(label.y());
            // 24 matches the top of the header band drawn last, and height - 8 leaves room for the
            // text, so labels scrolled under the title are skipped.
            if (drawY >= 24 && drawY <= this.height - 8) {
                graphics.drawString(this.font, label.text(), label.x(), drawY, label.color(), label.shadow());
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        // The box's Y has already been shifted by relayoutWidgets, so the hint follows scrolling
        // without calling visibleY.
        int hintY = this.noSignalTextBox.getY() + 24;
        this.drawIfVisible(graphics, Component.translatable("screen.playerview.stream_hint"), this.contentLeft, hintY, 0xFFAAAAAA);
        this.drawScrollBar(graphics);
        // Drawn after the widgets so that content scrolled upward is covered beneath the title.
        graphics.fill(0, 0, this.width, 25, 0x90000000);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
    }

    // Older scroll signature; only one of the two overloads exists in a given game version.
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return this.scrollBy(delta);
    }

    /**
     * Only the vertical amount is used; horizontal scrolling is ignored.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return this.scrollBy(scrollY);
    }

    @Override
    public void onClose() {
        this.applyAndSave();
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private EditBox addEditBox(Component label, String value, int x, int y, int width, int height, int maxLength) {
        this.labels.add(new Label(label, x, y - 10, 0xFFCCCCCC, false));
        EditBox box = new EditBox(this.font, x, y, width, height, label);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        this.boxes.add(box);
        return this.addPositionedWidget(box, y);
    }

    /**
     * FPS and resolution are read from the lines' selected indices instead of relying on the
     * callbacks, so saved values always come from the tables. After saving, the current view
     * target is synced so the new stream settings take effect.
     */
    private void applyAndSave() {
        this.working.streamFps = FPS_VALUES[this.fpsLine.selectedIndex()];
        Resolution resolution = RESOLUTIONS[this.resolutionLine.selectedIndex()];
        this.working.streamWidth = resolution.width();
        this.working.streamHeight = resolution.height();
        this.working.noSignalText = this.noSignalTextBox.getValue();
        PlayerViewClientConfig.setAndSave(this.working);
        PlayerViewState.syncCurrentTarget(Minecraft.getInstance());
    }

    /**
     * This changes only working and the visible widgets; nothing is saved until applyAndSave.
     * fullscreenCamera is reset as well, even though this screen has no control for it.
     */
    private void resetToDefaults() {
        PlayerViewClientConfig defaults = PlayerViewClientConfig.defaults();
        this.working.showName = defaults.showName;
        this.working.fullscreenCamera = defaults.fullscreenCamera;
        this.working.streamFps = defaults.streamFps;
        this.working.streamWidth = defaults.streamWidth;
        this.working.streamHeight = defaults.streamHeight;
        this.working.noSignalText = defaults.noSignalText;
        this.showNameButton.setMessage(this.showNameMessage());
        this.fpsLine.setSelectedIndex(closestFpsIndex(this.working.streamFps));
        this.resolutionLine.setSelectedIndex(closestResolutionIndex(this.working.streamWidth, this.working.streamHeight));
        this.noSignalTextBox.setValue(this.working.noSignalText);
    }

    private <T extends AbstractWidget> T addPositionedWidget(T widget, int logicalY) {
        this.widgetPositions.add(new WidgetPosition(widget, logicalY));
        return this.addRenderableWidget(widget);
    }

    /**
     * Each wheel step moves 18px, and a positive delta scrolls toward the top. For example, offset
     * 30 with delta 1 gives 12. Returns false when there is no scroll range or the offset did not
     * change.
     */
    private boolean scrollBy(double delta) {
        if (this.maxScroll <= 0) {
            return false;
        }
        int previous = this.scrollOffset;
        this.scrollOffset = clamp(this.scrollOffset - (int) Math.round(delta * 18.0D), 0, this.maxScroll);
        if (previous != this.scrollOffset) {
            this.relayoutWidgets();
            return true;
        }
        return false;
    }

    private void relayoutWidgets() {
        for (WidgetPosition position : this.widgetPositions) {
            position.widget().setY(this.visibleY(position.y()));
        }
    }

    private int visibleY(int logicalY) {
        return logicalY - this.scrollOffset;
    }

    private void drawIfVisible(GuiGraphics graphics, Component text, int x, int y, int color) {
        if (y >= 24 && y <= this.height - 8) {
            graphics.drawString(this.font, text, x, y, color, false);
        }
    }

    /**
     * Thumb height is proportional to the visible share, with a minimum of 18. For height 240 the
     * track is 192; with maxScroll 48 the thumb is 192*192/240 = 153, and thumbY runs from 30 to
     * 30 + 39 as the offset goes from 0 to 48.
     */
    private void drawScrollBar(GuiGraphics graphics) {
        if (this.maxScroll <= 0) {
            return;
        }
        int trackTop = 30;
        int trackBottom = this.height - 18;
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int thumbHeight = Math.max(18, trackHeight * trackHeight / (trackHeight + this.maxScroll));
        int thumbY = trackTop + Math.round((trackHeight - thumbHeight) * (this.scrollOffset / (float) this.maxScroll));
        int x = Math.min(this.width - 8, this.contentLeft + this.contentWidth + 8);
        graphics.fill(x, trackTop, x + 3, trackBottom, 0x66000000);
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFFAAAAAA);
    }

    private Component showNameMessage() {
        return Component.translatable(this.working.showName ? "screen.playerview.visible" : "screen.playerview.hidden");
    }

    private static String[] fpsLabels() {
        String[] labels = new String[FPS_VALUES.length];
        for (int i = 0; i < FPS_VALUES.length; i++) {
            labels[i] = Integer.toString(FPS_VALUES[i]);
        }
        return labels;
    }

    private static String[] resolutionLabels() {
        String[] labels = new String[RESOLUTIONS.length];
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            labels[i] = RESOLUTIONS[i].label();
        }
        return labels;
    }

    /**
     * A strict less-than keeps the earlier entry on a tie. For example, 27 is 3 away from both 24
     * and 30, so it maps to 24, index 2.
     */
    private static int closestFpsIndex(int value) {
        int closest = 0;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < FPS_VALUES.length; i++) {
            int candidate = Math.abs(FPS_VALUES[i] - value);
            if (candidate < distance) {
                closest = i;
                distance = candidate;
            }
        }
        return closest;
    }

    /**
     * Distance is the sum of width and height differences. For example, 1000x600 scores 100
     * against 960x540 and 400 against 1280x720, so it maps to 540p. Ties keep the earlier, smaller
     * entry.
     */
    private static int closestResolutionIndex(int width, int height) {
        int closest = 0;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            Resolution resolution = RESOLUTIONS[i];
            int candidate = Math.abs(resolution.width() - width) + Math.abs(resolution.height() - height);
            if (candidate < distance) {
                closest = i;
                distance = candidate;
            }
        }
        return closest;
    }

    /**
     * If min exceeds max, min wins. This is how the show-name button keeps to left + 8 on a very
     * narrow row.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * y is the logical position before scrolling is applied.
     */
    private record WidgetPosition(AbstractWidget widget, int y) {
    }

    /**
     * y is logical; render subtracts scrollOffset through visibleY before drawing.
     */
    private record Label(Component text, int x, int y, int color, boolean shadow) {
    }

    private record Resolution(String label, int width, int height) {
    }
}
