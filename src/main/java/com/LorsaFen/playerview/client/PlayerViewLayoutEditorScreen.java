/*
 * Lets the user move and resize a camera preview rectangle and place text overlays on it, editing
 * a copy of the client config that is saved back through applyAndSave when the screen is left by
 * Back, Done or onClose. A left click picks a DragMode (move overlay, resize camera or move
 * camera), mouseDragged applies that mode to the working copy, and mouseReleased clears it. The
 * selected overlay index and the value box share state: refreshValueBox loads the selected
 * overlay's text into the box, and saveValueBoxToSelected copies it back each tick and before any
 * change of selection, so typed text is kept. render clamps the layout each frame before drawing
 * it.
 */
package com.LorsaFen.playerview.client;

import com.LorsaFen.playerview.PlayerViewResource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlayerViewLayoutEditorScreen extends Screen {
    private static final Object BACKGROUND = PlayerViewResource.location("textures/gui/layout_background.png");
    /**
     * Pixel size of the background texture, used as both the source region and the full texture
     * size in the blit call, so the whole image is drawn.
     */
    private static final int BACKGROUND_WIDTH = 2559;
    private static final int BACKGROUND_HEIGHT = 1439;
    /**
     * Bounds on cameraWidth kept by clampLayout and by resize drags; the camera height is not
     * stored but derived from this width and the stream aspect.
     */
    private static final int MIN_CAMERA_WIDTH = 80;
    private static final int MAX_CAMERA_WIDTH = 800;
    /**
     * Side of the square resize grip drawn at the camera's bottom-right corner; overResizeHandle
     * accepts clicks from 2 pixels further inside to 3 pixels outside it.
     */
    private static final int HANDLE_SIZE = 10;

    private final Screen parent;
    /**
     * Edits touch only this copy, so the live config is unchanged until applyAndSave passes it to
     * setAndSave.
     */
    private final PlayerViewClientConfig working;

    private EditBox valueBox;
    private Button deleteButton;

    private DragMode dragMode = DragMode.NONE;
    /**
     * Index into working.overlays, or -1 for none; selectOverlay maps out-of-range values to -1,
     * and hasSelectedOverlay is checked again before use because deletions shift indices.
     */
    private int selectedOverlay = -1;
    /**
     * Distance from the grabbed point to the dragged item's top-left corner, so the item keeps its
     * position under the cursor instead of jumping its corner to it.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    public PlayerViewLayoutEditorScreen(Screen parent) {
        super(Component.translatable("screen.playerview.layout.title"));
        this.parent = parent;
        this.working = PlayerViewClientConfig.get().copy();
    }

    @Override
    protected void init() {
        int bottomY = height - 28;
        // Total width of the five buttons plus 4-pixel gaps: 78+4+76+4+60+4+60+4+64 = 354; the
        // button offsets below follow the same sums.
        int buttonBlockWidth = 354;
        int buttonX = Math.max(8, width - buttonBlockWidth - 8);
        // The text box fills the space left of the buttons, at least 96 wide; e.g. width 854 gives
        // buttonX 492 and inputWidth 476.
        int inputWidth = Math.max(96, buttonX - 16);

        valueBox = new EditBox(font, 8, bottomY, inputWidth, 20, Component.translatable("screen.playerview.overlay_value"));
        valueBox.setMaxLength(512);
        addRenderableWidget(valueBox);

        addRenderableWidget(Button.builder(Component.translatable("screen.playerview.add_text"), button -> addTextOverlay())
                .bounds(buttonX, bottomY, 78, 20)
                .build());
        deleteButton = addRenderableWidget(Button.builder(Component.translatable("screen.playerview.delete_selected"), button -> deleteSelectedOverlay())
                .bounds(buttonX + 82, bottomY, 76, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.playerview.reset"), button -> resetLayout())
                .bounds(buttonX + 162, bottomY, 60, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.playerview.back"), button -> {
                    applyAndSave();
                    Minecraft.getInstance().setScreen(parent);
                })
                .bounds(buttonX + 226, bottomY, 60, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.playerview.done"), button -> {
                    applyAndSave();
                    Minecraft.getInstance().setScreen(parent);
                })
                .bounds(buttonX + 290, bottomY, 64, 20)
                .build());

        // Has to run after deleteButton is assigned, since refreshValueBox sets its active state;
        // with nothing selected it hides the box and disables delete.
        refreshValueBox();
    }

    @Override
    public void tick() {
        // Copies typed text into the selected overlay every tick so the preview shows it while
        // typing.
        saveValueBoxToSelected();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBackgroundImage(graphics);
        // Clamping before drawing pulls the camera back on screen after the window is resized.
        clampLayout();
        drawCameraPreview(graphics, mouseX, mouseY);

        graphics.fill(0, 0, width, 30, 0xCC000000);
        graphics.fill(0, 30, width, 32, 0xFF050505);
        graphics.drawCenteredString(font, title, width / 2, 6, 0xFFFFFFFF);
        graphics.drawString(font, Component.translatable("screen.playerview.layout.help"), 8, 18, 0xFFDDDDDD, false);

        graphics.fill(0, height - 62, width, height, 0xDD000000);
        graphics.fill(0, height - 64, width, height - 62, 0xFF050505);
        // The hint shows only when nothing is selected, in the space the hidden value box would
        // otherwise occupy.
        if (!hasSelectedOverlay()) {
            drawFittedString(graphics, Component.translatable("screen.playerview.no_overlay_selected"), 8, height - 52, width - 16, 0xFFAAAAAA);
        }

        // Widgets are drawn last so they sit on top of the preview and the bars.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so clicks on the box or buttons never start a drag.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        if (button != 0) {
            return false;
        }

        // Overlays are tested before the camera because they are drawn on top of it.
        int overlayUnderMouse = overlayAt(mouseX, mouseY);
        if (overlayUnderMouse >= 0) {
            // Saving before selecting matters: selectOverlay reloads the box with the new
            // overlay's text, which would drop anything typed since the last tick.
            saveValueBoxToSelected();
            selectOverlay(overlayUnderMouse);
            PlayerViewClientConfig.OverlayElement overlay = selected();
            dragMode = DragMode.MOVE_OVERLAY;
            // The offset is measured from the overlay's screen position, which is the camera
            // origin plus the overlay's own offset.
            dragOffsetX = (int) Math.round(mouseX) - (working.cameraX + overlay.x);
            dragOffsetY = (int) Math.round(mouseY) - (working.cameraY + overlay.y);
            return true;
        }

        // A click that hits no overlay clears the selection even when it then starts a camera
        // drag.
        saveValueBoxToSelected();
        selectOverlay(-1);

        // Checked before overCamera because most of the handle lies inside the camera rectangle
        // and would otherwise start a move.
        if (overResizeHandle(mouseX, mouseY)) {
            dragMode = DragMode.RESIZE_CAMERA;
            return true;
        }

        if (overCamera(mouseX, mouseY)) {
            dragMode = DragMode.MOVE_CAMERA;
            dragOffsetX = (int) Math.round(mouseX) - working.cameraX;
            dragOffsetY = (int) Math.round(mouseY) - working.cameraY;
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Other buttons, or drags that did not start on the camera or an overlay, go to the
        // widgets, e.g. selecting text in the value box.
        if (button != 0 || dragMode == DragMode.NONE) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }

        int mouseXi = (int) Math.round(mouseX);
        int mouseYi = (int) Math.round(mouseY);

        if (dragMode == DragMode.MOVE_CAMERA) {
            int cameraHeight = cameraHeight();
            // Keeps the whole camera on screen; Math.max(0, ...) leaves position 0 when the camera
            // is wider or taller than the screen.
            working.cameraX = clamp(mouseXi - dragOffsetX, 0, Math.max(0, width - working.cameraWidth));
            working.cameraY = clamp(mouseYi - dragOffsetY, 0, Math.max(0, height - cameraHeight));
            return true;
        }

        if (dragMode == DragMode.RESIZE_CAMERA) {
            // The new width runs from the camera's left edge to the cursor, capped so the right
            // edge fits the screen and the derived height fits below cameraY.
            int maxWidthByScreen = Math.max(MIN_CAMERA_WIDTH, width - working.cameraX);
            // Example: stream 1920x1080, screen height 480, cameraY 120 gives (360*1920)/1080 =
            // 640; with width 854 and cameraX 100 the cap is min(800, 754, 640) = 640.
            int maxWidthByHeight = Math.max(MIN_CAMERA_WIDTH, ((height - working.cameraY) * aspectWidth()) / Math.max(1, aspectHeight()));
            int maxWidth = Math.min(MAX_CAMERA_WIDTH, Math.min(maxWidthByScreen, maxWidthByHeight));
            working.cameraWidth = clamp(mouseXi - working.cameraX, MIN_CAMERA_WIDTH, maxWidth);
            return true;
        }

        if (dragMode == DragMode.MOVE_OVERLAY && hasSelectedOverlay()) {
            PlayerViewClientConfig.OverlayElement overlay = selected();
            // Overlay coordinates are relative to the camera origin, so moving the camera carries
            // its overlays along.
            overlay.x = mouseXi - working.cameraX - dragOffsetX;
            overlay.y = mouseYi - working.cameraY - dragOffsetY;
            // Overlays may sit outside the camera, but only within -512..2048 of its origin.
            overlay.x = clamp(overlay.x, -512, 2048);
            overlay.y = clamp(overlay.y, -512, 2048);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends the drag, whichever button started it.
        dragMode = DragMode.NONE;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Escape goes through here, so it saves just like Back and Done.
        applyAndSave();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind the editor.
        return false;
    }

    private void addTextOverlay() {
        saveValueBoxToSelected();
        int cameraHeight = cameraHeight();
        // A new overlay starts empty near the camera's bottom-left, at least 18 down; e.g. camera
        // height 100 gives y 82. Empty text is drawn as a placeholder only in the editor.
        PlayerViewClientConfig.OverlayElement overlay = PlayerViewClientConfig.OverlayElement.text("", 8, Math.max(18, cameraHeight - 18));
        working.overlays.add(overlay);
        // Selecting the new last element also loads its empty text into the value box.
        selectOverlay(working.overlays.size() - 1);
    }

    private void deleteSelectedOverlay() {
        if (!hasSelectedOverlay()) {
            return;
        }
        working.overlays.remove(selectedOverlay);
        // Keeping the same index selects the overlay that slid into the removed slot, or the new
        // last one; an emptied list ends at -1.
        selectOverlay(Math.min(selectedOverlay, working.overlays.size() - 1));
    }

    private void drawBackgroundImage(GuiGraphics graphics) {
        // Cover scaling: the larger ratio makes the image fill both dimensions, and centring below
        // crops the overflow equally on both sides.
        double scale = Math.max(width / (double) BACKGROUND_WIDTH, height / (double) BACKGROUND_HEIGHT);
        int drawWidth = (int) Math.ceil(BACKGROUND_WIDTH * scale);
        int drawHeight = (int) Math.ceil(BACKGROUND_HEIGHT * scale);
        int drawX = (width - drawWidth) / 2;
        int drawY = (height - drawHeight) / 2;
        PlayerViewRenderCompat.blit(graphics, BACKGROUND, drawX, drawY, drawWidth, drawHeight, 0.0F, 0.0F, BACKGROUND_WIDTH, BACKGROUND_HEIGHT, BACKGROUND_WIDTH, BACKGROUND_HEIGHT);
    }

    private void drawCameraPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        int cameraHeight = cameraHeight();
        int x = working.cameraX;
        int y = working.cameraY;
        int right = x + working.cameraWidth;
        int bottom = y + cameraHeight;
        // The outline turns amber while the mouse is over the camera or the camera is being moved
        // or resized.
        int outline = overCamera(mouseX, mouseY) || dragMode == DragMode.MOVE_CAMERA || dragMode == DragMode.RESIZE_CAMERA
                ? 0xFFFFB000
                : 0xFF000000;

        // Layers from outside in: a 5-pixel dark border, a 3-pixel outline, the body, then an
        // inner tint 2 pixels in.
        graphics.fill(x - 5, y - 5, right + 5, bottom + 5, 0xE0000000);
        graphics.fill(x - 3, y - 3, right + 3, bottom + 3, outline);
        graphics.fill(x, y, right, bottom, 0xD0101010);
        graphics.fill(x + 2, y + 2, right - 2, bottom - 2, 0x70405060);
        graphics.drawCenteredString(font, Component.translatable("screen.playerview.preview"), x + working.cameraWidth / 2, y + cameraHeight / 2 - font.lineHeight / 2, 0xFFAAAAAA);

        if (working.showName) {
            graphics.fill(x, y, right, y + 14, 0xA0000000);
            graphics.drawString(font, Component.translatable("screen.playerview.preview_player_name"), x + 5, y + 3, 0xFFFFFFFF, true);
        }

        // Overlays are drawn in list order so later ones cover earlier ones; overlayAt searches in
        // reverse so a click picks the one on top.
        for (int i = 0; i < working.overlays.size(); i++) {
            PlayerViewClientConfig.OverlayElement overlay = working.overlays.get(i);
            // Passing true makes blank overlays show the placeholder text so they can still be
            // seen and dragged.
            PlayerViewOverlayRenderer.draw(graphics, working, overlay, x, y, true);
            drawOverlayHandles(graphics, overlay, i == selectedOverlay);
        }

        int handleX = right - HANDLE_SIZE;
        int handleY = bottom - HANDLE_SIZE;
        graphics.fill(handleX, handleY, right, bottom, 0xFFFFA000);
        graphics.fill(handleX + 2, handleY + 2, right - 2, bottom - 2, 0xFFFFFFFF);

        // Stats sit just above the camera but no higher than y 34, below the header bar that ends
        // at 32; the selection shows as 1-based, 0 when none.
        graphics.drawString(font, Component.translatable(
                "screen.playerview.layout.stats",
                working.cameraX,
                working.cameraY,
                working.cameraWidth,
                working.overlays.size(),
                selectedOverlay + 1
        ), x, Math.max(34, y - 14), 0xFFFFFFFF, true);
    }

    /**
     * Draws a 1-pixel frame 2 pixels outside the overlay's text box, amber for the selected
     * overlay.
     */
    private void drawOverlayHandles(GuiGraphics graphics, PlayerViewClientConfig.OverlayElement overlay, boolean selected) {
        int x = working.cameraX + overlay.x;
        int y = working.cameraY + overlay.y;
        int overlayWidth = overlayWidth(overlay);
        int overlayHeight = overlayHeight(overlay);
        int color = selected ? 0xFFFFA000 : 0xAAFFFFFF;

        graphics.fill(x - 2, y - 2, x + overlayWidth + 2, y - 1, color);
        graphics.fill(x - 2, y + overlayHeight + 1, x + overlayWidth + 2, y + overlayHeight + 2, color);
        graphics.fill(x - 2, y - 2, x - 1, y + overlayHeight + 2, color);
        graphics.fill(x + overlayWidth + 1, y - 2, x + overlayWidth + 2, y + overlayHeight + 2, color);
    }

    /**
     * Edges count as inside; the height is derived, so it follows the current width.
     */
    private boolean overCamera(double mouseX, double mouseY) {
        return mouseX >= working.cameraX && mouseX <= working.cameraX + working.cameraWidth
                && mouseY >= working.cameraY && mouseY <= working.cameraY + cameraHeight();
    }

    private boolean overResizeHandle(double mouseX, double mouseY) {
        int cameraHeight = cameraHeight();
        return mouseX >= working.cameraX + working.cameraWidth - HANDLE_SIZE - 2
                && mouseX <= working.cameraX + working.cameraWidth + 3
                && mouseY >= working.cameraY + cameraHeight - HANDLE_SIZE - 2
                && mouseY <= working.cameraY + cameraHeight + 3;
    }

    /**
     * Each overlay's hit box is its text box padded by 4 pixels on every side, making thin text
     * easier to grab.
     */
    private int overlayAt(double mouseX, double mouseY) {
        for (int i = working.overlays.size() - 1; i >= 0; i--) {
            PlayerViewClientConfig.OverlayElement overlay = working.overlays.get(i);
            int x = working.cameraX + overlay.x;
            int y = working.cameraY + overlay.y;
            if (mouseX >= x - 4 && mouseX <= x + overlayWidth(overlay) + 4 && mouseY >= y - 4 && mouseY <= y + overlayHeight(overlay) + 4) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The order matters: pending text and clamping must reach the working copy before it is saved,
     * and the current target is synced after the new config is set.
     */
    private void applyAndSave() {
        saveValueBoxToSelected();
        clampLayout();
        PlayerViewClientConfig.setAndSave(working);
        PlayerViewState.syncCurrentTarget(Minecraft.getInstance());
    }

    /**
     * Only the camera position, width and overlays are reset; other working settings such as
     * showName and the stream size are kept.
     */
    private void resetLayout() {
        PlayerViewClientConfig defaults = PlayerViewClientConfig.defaults();
        working.cameraX = defaults.cameraX;
        working.cameraY = defaults.cameraY;
        working.cameraWidth = defaults.cameraWidth;
        working.overlays.clear();
        selectOverlay(-1);
        clampLayout();
    }

    private void selectOverlay(int index) {
        // Any index outside the list, including -1, becomes -1, and the box and delete button are
        // refreshed to match.
        selectedOverlay = index >= 0 && index < working.overlays.size() ? index : -1;
        refreshValueBox();
    }

    private boolean hasSelectedOverlay() {
        return selectedOverlay >= 0 && selectedOverlay < working.overlays.size();
    }

    private PlayerViewClientConfig.OverlayElement selected() {
        // Callers must check hasSelectedOverlay first; a -1 index would make get throw.
        return working.overlays.get(selectedOverlay);
    }

    private void refreshValueBox() {
        boolean hasSelection = hasSelectedOverlay();
        valueBox.visible = hasSelection;
        valueBox.active = hasSelection;
        deleteButton.active = hasSelection;

        if (!hasSelection) {
            valueBox.setValue("");
            return;
        }

        valueBox.setValue(selected().text);
    }

    private void saveValueBoxToSelected() {
        if (!hasSelectedOverlay()) {
            return;
        }

        selected().text = valueBox.getValue();
    }

    private void drawFittedString(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        String value = text.getString();
        if (font.width(value) > maxWidth) {
            String suffix = "...";
            // Cuts the text so the cut part plus the ellipsis fits maxWidth; a negative room is
            // raised to 0.
            value = font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width(suffix))) + suffix;
        }
        graphics.drawString(font, value, x, y, color, false);
    }

    private void clampLayout() {
        // Unlike a resize drag, only the screen width caps the width here, so a tall aspect can
        // leave the camera taller than the screen, in which case cameraY is held at 0.
        int maxWidthByScreen = Math.max(MIN_CAMERA_WIDTH, width);
        int maxWidth = Math.min(MAX_CAMERA_WIDTH, maxWidthByScreen);
        working.cameraWidth = clamp(working.cameraWidth, MIN_CAMERA_WIDTH, maxWidth);
        int cameraHeight = cameraHeight();
        working.cameraX = clamp(working.cameraX, 0, Math.max(0, width - working.cameraWidth));
        working.cameraY = clamp(working.cameraY, 0, Math.max(0, height - cameraHeight));
    }

    private int cameraHeight() {
        // Height is width times the stream aspect with integer division, at least 20; e.g. width
        // 320 with a 1920x1080 stream gives 180.
        return Math.max(20, (working.cameraWidth * aspectHeight()) / Math.max(1, aspectWidth()));
    }

    /**
     * Stream sizes of zero or less become 1 so the aspect divisions never divide by zero.
     */
    private int aspectWidth() {
        return Math.max(1, working.streamWidth);
    }

    private int aspectHeight() {
        return Math.max(1, working.streamHeight);
    }

    private int overlayWidth(PlayerViewClientConfig.OverlayElement overlay) {
        // Uses the same trimmed text or placeholder the renderer draws, so the hit box matches
        // what is visible; the minimum of 18 keeps tiny overlays clickable.
        String text = overlay.text == null || overlay.text.trim().isEmpty()
                ? Component.translatable("screen.playerview.default_camera_text").getString()
                : overlay.text.trim();
        return Math.max(18, font.width(text));
    }

    private int overlayHeight(PlayerViewClientConfig.OverlayElement overlay) {
        return font.lineHeight;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Set by mouseClicked, acted on in mouseDragged and drawCameraPreview, and cleared on any
     * mouse release.
     */
    private enum DragMode {
        NONE,
        MOVE_CAMERA,
        RESIZE_CAMERA,
        MOVE_OVERLAY
    }
}
