/*
 * Shows a scrollable list of the other players on the current server, each with a button that
 * toggles whether that player is blocked as a viewer. init builds one Row per player from
 * onlinePlayers and places its button at an unscrolled Y, then works out the scroll range.
 * scrollBy and relayoutRows move the buttons and hide them as the list scrolls, and render draws
 * each name red when blocked. Toggles only change the working config until Back, Done or closing
 * calls applyAndSave, which stores it and resyncs the current target.
 */
package com.LorsaFen.playerview.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public final class PlayerViewAccessScreen extends Screen {
    private static final int ROW_HEIGHT = 24;

    private final Screen parent;
    /**
     * The config that the toggles edit; nothing is stored until applyAndSave passes it to
     * setAndSave.
     */
    private final PlayerViewClientConfig working;
    private final List<Row> rows = new ArrayList<>();

    /**
     * Not reset by init, so the scroll position survives a re-init and is only clamped to the new
     * range.
     */
    private int scrollOffset;
    private int maxScroll;
    private int listLeft;
    private int listWidth;
    private int listTop;
    private int listBottom;

    public PlayerViewAccessScreen(Screen parent) {
        super(Component.translatable("screen.playerview.access.title"));
        this.parent = parent;
        this.working = PlayerViewClientConfig.get().copy();
    }

    @Override
    protected void init() {
        // init can run again, so the old rows are dropped before they are rebuilt.
        rows.clear();

        // Width is held to 260..460: a screen 300 wide gives 264, one 1000 wide gives 460.
        listWidth = Math.min(460, Math.max(260, this.width - 36));
        listLeft = (this.width - listWidth) / 2;
        listTop = 50;
        listBottom = this.height - 40;

        List<PlayerEntry> players = onlinePlayers();
        for (int index = 0; index < players.size(); index++) {
            PlayerEntry player = players.get(index);
            // Unscrolled position; relayoutRows later subtracts scrollOffset from it.
            int logicalY = listTop + index * ROW_HEIGHT;
            Button button = Button.builder(accessMessage(player.id()), ignored -> {
                        // Reads the current state, so repeated clicks alternate; the label is then
                        // refreshed through the row found by id.
                        working.setViewerBlocked(player.id(), !working.isViewerBlocked(player.id()));
                        for (Row row : rows) {
                            if (row.id().equals(player.id())) {
                                row.button().setMessage(accessMessage(player.id()));
                                break;
                            }
                        }
                    })
                    .bounds(listLeft + listWidth - 104, logicalY, 104, 20)
                    .build();
            rows.add(new Row(player.id(), player.name(), button, logicalY));
            addRenderableWidget(button);
        }

        addRenderableWidget(Button.builder(Component.translatable("screen.playerview.back"), ignored -> {
                    applyAndSave();
                    Minecraft.getInstance().setScreen(parent);
                })
                .bounds(this.width / 2 - 104, this.height - 28, 100, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.playerview.done"), ignored -> {
                    applyAndSave();
                    Minecraft.getInstance().setScreen(parent);
                })
                .bounds(this.width / 2 + 4, this.height - 28, 100, 20)
                .build());

        // Content height minus viewport height: 20 rows are 480 px, and with listTop 50 and
        // listBottom 360 the viewport is 310, giving 170. Math.max(1, …) keeps a tiny screen's
        // viewport from going to zero or below.
        maxScroll = Math.max(0, rows.size() * ROW_HEIGHT - Math.max(1, listBottom - listTop));
        scrollOffset = clamp(scrollOffset, 0, maxScroll);
        relayoutRows();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
        graphics.fill(0, 0, this.width, 35, 0x90000000);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        graphics.drawString(this.font, Component.translatable("screen.playerview.access_hint"), listLeft, 38, 0xFFAAAAAA, false);

        if (rows.isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("screen.playerview.access_empty"), this.width / 2, listTop + 20, 0xFFAAAAAA);
        } else {
            graphics.fill(listLeft - 4, listTop - 4, listLeft + listWidth + 4, listBottom + 4, 0x44000000);
            for (Row row : rows) {
                int y = row.visibleY(scrollOffset);
                // Skips rows that are partly outside the list, matching the visibility rule in
                // relayoutRows.
                if (y < listTop || y + ROW_HEIGHT > listBottom) {
                    continue;
                }
                int color = working.isViewerBlocked(row.id()) ? 0xFFFF7777 : 0xFFDDDDDD;
                graphics.drawString(this.font, row.name(), listLeft, y + 6, color, false);
            }
        }

        drawScrollBar(graphics);
        // Widgets are drawn after the text and scroll bar, so the buttons sit on top.
        renderWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return scrollBy(delta);
    }

    // Accepts both the three- and the four-argument scroll callbacks.
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical amount scrolls; horizontal scrolling is ignored.
        return scrollBy(scrollY);
    }

    @Override
    public void onClose() {
        // Closing the screen saves just as Back and Done do.
        applyAndSave();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void applyAndSave() {
        PlayerViewClientConfig.setAndSave(working);
        PlayerViewState.syncCurrentTarget(Minecraft.getInstance());
    }

    /**
     * Returns an empty list when there is no connection or local player, and leaves out the local
     * player's own entry.
     */
    static List<PlayerEntry> onlinePlayers() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null || minecraft.player == null) {
            return List.of();
        }
        UUID ownId = minecraft.player.getUUID();
        Set<UUID> seen = new HashSet<>();
        List<PlayerEntry> result = new ArrayList<>();
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            UUID id = info.getProfile().getId();
            String name = info.getProfile().getName();
            // An id is marked seen before its name is checked, so a later entry with the same id
            // is skipped even if the first one had a blank name.
            if (id != null && !id.equals(ownId) && seen.add(id) && name != null && !name.isBlank()) {
                result.add(new PlayerEntry(id, name));
            }
        }
        result.sort(Comparator.comparing(PlayerEntry::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private Component accessMessage(UUID playerId) {
        return Component.translatable(working.isViewerBlocked(playerId) ? "screen.playerview.access_blocked" : "screen.playerview.access_allowed");
    }

    /**
     * Each unit of delta moves the list 18 px, and a positive delta scrolls up. From offset 100,
     * delta 1 gives 82; from 160, delta -1 gives 178, which is clamped to 170. Returns true only
     * when the offset actually changed.
     */
    private boolean scrollBy(double delta) {
        if (maxScroll <= 0) {
            return false;
        }
        int previous = scrollOffset;
        scrollOffset = clamp(scrollOffset - (int) Math.round(delta * 18.0D), 0, maxScroll);
        if (previous != scrollOffset) {
            relayoutRows();
            return true;
        }
        return false;
    }

    private void relayoutRows() {
        for (Row row : rows) {
            int y = row.visibleY(scrollOffset);
            // The +2 centres the 20 px button in its 24 px row.
            row.button().setY(y + 2);
            // Only rows wholly inside the list show, so no button covers the hint or Back and
            // Done.
            row.button().visible = y >= listTop && y + ROW_HEIGHT <= listBottom;
            // Hidden buttons are also made inactive, so they cannot be clicked.
            row.button().active = row.button().visible;
        }
    }

    private void drawScrollBar(GuiGraphics graphics) {
        if (maxScroll <= 0) {
            return;
        }
        int trackHeight = Math.max(1, listBottom - listTop);
        // The thumb is proportional but at least 18 px tall: a 310 px track with maxScroll 170
        // gives 310*310/480 = 200.
        int thumbHeight = Math.max(18, trackHeight * trackHeight / (trackHeight + maxScroll));
        // At offset 85 out of 170, the thumb sits at listTop + round(110 * 0.5), which is 55 px
        // down the track.
        int thumbY = listTop + Math.round((trackHeight - thumbHeight) * (scrollOffset / (float) maxScroll));
        // Keeps the bar at least 8 px from the right edge when the list is wide.
        int x = Math.min(this.width - 8, listLeft + listWidth + 8);
        graphics.fill(x, listTop, x + 3, listBottom, 0x66000000);
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFFAAAAAA);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record PlayerEntry(UUID id, String name) {}

    /**
     * y is the unscrolled row position; visibleY applies the scroll offset.
     */
    private record Row(UUID id, String name, AbstractWidget button, int y) {
        int visibleY(int scrollOffset) {
            return y - scrollOffset;
        }
    }
}
