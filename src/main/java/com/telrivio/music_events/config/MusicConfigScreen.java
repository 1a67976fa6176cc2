/*
 * Hosts a four-tab settings screen for the music events config, where the static currentTab picks
 * which of the four panels gets laid out, drawn and offered input. init runs again on each
 * rebuildWidgets, and the panels ask for that through the callback they are given, so the tab row,
 * the active panel's widgets and the bottom toolbar are rebuilt from panel state every time. Edits
 * in a panel are pushed out through its save before a tab switch, a migration or a Save To TOML,
 * and saveConfig then writes them. Exit, Discard and the engine reload all reload the config from
 * disk, so anything not saved is dropped.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.config.panels.AudiosPanel;
import com.telrivio.music_events.config.panels.EventsPanel;
import com.telrivio.music_events.config.panels.SyncGroupsPanel;
import com.telrivio.music_events.config.panels.UniversalPanel;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class MusicConfigScreen extends Screen {
    private final Screen parent;
    /**
     * Static, so the chosen tab is kept when the screen is closed and opened again. Only 0 to 3
     * are handled; any other value leaves every panel without widgets, drawing or input.
     */
    public static int currentTab = 0;

    /**
     * Created once, on the first init, and kept on later rebuilds, so the panels' edit state lives
     * through rebuildWidgets calls.
     */
    private UniversalPanel universalPanel;
    private EventsPanel eventsPanel;
    private AudiosPanel audiosPanel;
    private SyncGroupsPanel syncGroupsPanel;

    public MusicConfigScreen(Screen parent) {
        super(Component.literal("Music Events Engine"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int tabY = 10;
        int contentY = 70;

        // Each panel gets rebuildWidgets as its callback, which clears this screen's widgets and
        // runs init again.
        if (universalPanel == null) universalPanel = new UniversalPanel(font, centerX, contentY, () -> rebuildWidgets());
        if (eventsPanel == null) eventsPanel = new EventsPanel(font, centerX, contentY, () -> rebuildWidgets());
        if (audiosPanel == null) audiosPanel = new AudiosPanel(font, centerX, contentY, () -> rebuildWidgets());
        if (syncGroupsPanel == null) syncGroupsPanel = new SyncGroupsPanel(font, centerX, contentY, () -> rebuildWidgets());

        // While any panel is partway through creating an entry, the tab and toolbar buttons are
        // greyed out, so that entry can't be left behind by switching tabs, saving or exiting.
        boolean isCreating = eventsPanel.isCreatingNewEvent || audiosPanel.isCreatingNewTrack || syncGroupsPanel.isCreatingNewGroup;

        // Keep top tabs neatly horizontally centered
        Button btnUni = Button.builder(Component.literal("Universal"), b -> switchTab(0)).bounds(centerX - 160, tabY, 75, 20).build();
        Button btnEvt = Button.builder(Component.literal("Events"), b -> switchTab(1)).bounds(centerX - 80, tabY, 75, 20).build();
        Button btnAud = Button.builder(Component.literal("Audios"), b -> switchTab(2)).bounds(centerX, tabY, 75, 20).build();
        Button btnSync = Button.builder(Component.literal("Sync Groups"), b -> switchTab(3)).bounds(centerX + 80, tabY, 80, 20).build();

        // The button for the tab already shown is also disabled, so clicking it can't trigger a
        // save and rebuild for nothing.
        btnUni.active = !isCreating && currentTab != 0;
        btnEvt.active = !isCreating && currentTab != 1;
        btnAud.active = !isCreating && currentTab != 2;
        btnSync.active = !isCreating && currentTab != 3;

        addRenderableWidget(btnUni); addRenderableWidget(btnEvt);
        addRenderableWidget(btnAud); addRenderableWidget(btnSync);

        // The universal panel takes an AbstractWidget adder. The other panels hand over plain
        // objects, and the second adder keeps only the ones that are widgets.
        Consumer<AbstractWidget> widgetAdderAbstract = abstractWidget -> this.addRenderableWidget(abstractWidget);
        Consumer<Object> widgetAdderObject = w -> { if (w instanceof AbstractWidget widget) addRenderableWidget(widget); };

        // All four panels get the current size, including the hidden ones, so a panel shown later
        // already has the layout for this window size.
        if (universalPanel != null) universalPanel.updateLayout(centerX, contentY, this.height);
        if (eventsPanel != null) eventsPanel.updateLayout(centerX, contentY, this.height);
        if (audiosPanel != null) audiosPanel.updateLayout(centerX, contentY, this.height);
        if (syncGroupsPanel != null) syncGroupsPanel.updateLayout(centerX, contentY, this.height);

        // Only the active panel adds widgets, so the hidden panels' widgets can't be clicked.
        if (currentTab == 0) universalPanel.init(widgetAdderAbstract);
        else if (currentTab == 1) eventsPanel.init(widgetAdderObject);
        else if (currentTab == 2) audiosPanel.init(widgetAdderObject);
        else if (currentTab == 3) syncGroupsPanel.init(widgetAdderObject);

        // ==========================================
        // BOTTOM TOOLBAR (Center-Aligned)
        // ==========================================
        boolean smallScreen = this.width < 530;
        // Below 530 pixels wide the toolbar splits into two rows. For example, a height of 240
        // gives b1Y 188 and b2Y 210. On wider screens both values are height - 30, which gives a
        // single row.
        int b1Y = smallScreen ? this.height - 52 : this.height - 30;
        int b2Y = this.height - 30;

        // --- RESPONSIVE LEGACY MIGRATION BUTTON ---
        if (!MusicConfigManager.LEGACY_REQUIRE_ALL_EVENTS_TRACKS.isEmpty()) {
            StringBuilder tooltipSb = new StringBuilder("Legacy boolean require_all_events detected.\nThese tracks will be updated to the new integer format (true → 2):\n");
            List<String> legacyTracks = MusicConfigManager.LEGACY_REQUIRE_ALL_EVENTS_TRACKS;
            // The tooltip lists at most five track names. With 8 legacy tracks, 5 are shown,
            // followed by "...and 3 more".
            int showCount = Math.min(legacyTracks.size(), 5);
            for (int i = 0; i < showCount; i++) {
                tooltipSb.append("  • ").append(legacyTracks.get(i)).append("\n");
            }
            if (legacyTracks.size() > showCount) tooltipSb.append("  ...and ").append(legacyTracks.size() - showCount).append(" more");

            // Placed one row above the top toolbar row: height - 74 above height - 52 on small
            // screens, and height - 52 above height - 30 otherwise.
            int migrateBtnY = smallScreen ? this.height - 74 : this.height - 52;
            Button btnMigrate = Button.builder(Component.literal("§6⚠ Migrate require_all_events"), b -> {
                // The active panel's edits are saved first so that they go into the same write.
                // Clearing the list afterwards stops the button from being rebuilt.
                if(currentTab == 0) universalPanel.save();
                if(currentTab == 1) eventsPanel.save();
                if(currentTab == 2) audiosPanel.save();
                if(currentTab == 3) syncGroupsPanel.save();
                MusicConfigSaver.saveConfig();
                MusicConfigManager.LEGACY_REQUIRE_ALL_EVENTS_TRACKS.clear();
                if(universalPanel != null) universalPanel.clearMemory();
                if(eventsPanel != null) eventsPanel.clearMemory();
                if(audiosPanel != null) audiosPanel.clearMemory();
                if(syncGroupsPanel != null) syncGroupsPanel.clearMemory();
                rebuildWidgets();
            }).bounds(centerX - 120, migrateBtnY, 240, 20).build();
            // trim drops the trailing newline left by the last listed name.
            btnMigrate.setTooltip(Tooltip.create(Component.literal(tooltipSb.toString().trim())));
            btnMigrate.active = !isCreating;
            addRenderableWidget(btnMigrate);
        }

        // On small screens Exit, Discard and Audios Folder form the lower row at centerX - 115, -
        // 60 and + 5. Open .TOML, Save and Reload form the row above at centerX - 145, - 60 and +
        // 40.
        Button btnExit = Button.builder(Component.literal("Exit"), b -> onClose()).bounds(smallScreen ? centerX - 115 : centerX - 260, smallScreen ? b2Y : b1Y, 50, 20).build();
        // Reloads the config from disk, dropping every panel's unsaved edits, then rebuilds the
        // widgets from the reloaded state.
        Button btnDiscard = Button.builder(Component.literal("Discard"), b -> { safeDiscardAndReload(); rebuildWidgets(); }).bounds(smallScreen ? centerX - 60 : centerX - 205, smallScreen ? b2Y : b1Y, 60, 20).build();
        // The audios folder is created when it is missing so that the platform file opener has a
        // directory to show.
        Button btnOpenFolder = Button.builder(Component.literal("Audios Folder"), b -> { File dir = Minecraft.getInstance().gameDirectory.toPath().resolve("config/music_events/audios").toFile(); if (!dir.exists()) dir.mkdirs(); Util.getPlatform().openFile(dir); }).bounds(smallScreen ? centerX + 5 : centerX - 140, smallScreen ? b2Y : b1Y, 110, 20).build();
        // When the TOML file doesn't exist, the click does nothing.
        Button btnOpenToml = Button.builder(Component.literal("Open .TOML"), b -> { File file = Minecraft.getInstance().gameDirectory.toPath().resolve("config/music_events/music_events.toml").toFile(); if (file.exists()) Util.getPlatform().openFile(file); }).bounds(smallScreen ? centerX - 145 : centerX - 25, b1Y, 80, 20).build();
        Button btnSave = Button.builder(Component.literal("§aSave To TOML"), b -> saveOnly()).bounds(smallScreen ? centerX - 60 : centerX + 60, b1Y, 95, 20).build();
        // The audio and priority engines are reset before the reload. After it, the mob cache is
        // invalidated and each panel's memory is cleared so that the panels show the newly loaded
        // config.
        Button btnReload = Button.builder(Component.literal("§cReload Engine"), b -> { AudioController.hardReset(); PriorityEngine.hardReset(); MusicConfigManager.reload(); ContextEvaluator.invalidateMobCache(); if(universalPanel != null) universalPanel.clearMemory(); if(eventsPanel != null) eventsPanel.clearMemory(); if(audiosPanel != null) audiosPanel.clearMemory(); if(syncGroupsPanel != null) syncGroupsPanel.clearMemory(); rebuildWidgets(); }).bounds(smallScreen ? centerX + 40 : centerX + 160, b1Y, 100, 20).build();

        btnExit.active = !isCreating; btnDiscard.active = !isCreating; btnOpenFolder.active = !isCreating;
        btnOpenToml.active = !isCreating; btnSave.active = !isCreating; btnReload.active = !isCreating;

        addRenderableWidget(btnExit); addRenderableWidget(btnDiscard); addRenderableWidget(btnOpenFolder);
        addRenderableWidget(btnOpenToml); addRenderableWidget(btnSave); addRenderableWidget(btnReload);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order is screen background, then the panel background, then the widgets, the
        // title and finally the panel's own render, so whatever the panel draws lies on top of the
        // buttons.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        if (currentTab == 0) universalPanel.renderBackground(graphics);
        else if (currentTab == 1) eventsPanel.renderBackground(graphics);
        else if (currentTab == 2) audiosPanel.renderBackground(graphics);
        else if (currentTab == 3) syncGroupsPanel.renderBackground(graphics);

        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        graphics.drawCenteredString(this.font, this.title, centerX, 32, 0xFFFFFF);

        if (currentTab == 0) universalPanel.render(graphics, mouseX, mouseY, partialTick);
        else if (currentTab == 1) eventsPanel.render(graphics, mouseX, mouseY, partialTick);
        else if (currentTab == 2) audiosPanel.render(graphics, mouseX, mouseY, partialTick);
        else if (currentTab == 3) syncGroupsPanel.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The active panel gets the click first. If it takes the click, the screen's widgets never
        // see it.
        if (currentTab == 0 && universalPanel.mouseClicked(mouseX, mouseY, button)) return true;
        if (currentTab == 1 && eventsPanel.mouseClicked(mouseX, mouseY, button)) return true;
        if (currentTab == 2 && audiosPanel.mouseClicked(mouseX, mouseY, button)) return true;
        if (currentTab == 3 && syncGroupsPanel.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount is passed to the panel. The horizontal amount reaches
        // only the default handler.
        if (currentTab == 0 && universalPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        if (currentTab == 1 && eventsPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        if (currentTab == 2 && audiosPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        if (currentTab == 3 && syncGroupsPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter / keypad Enter confirms a pending event duplication
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && currentTab == 1 && eventsPanel.isDuplicatingEvent) {
            // Returning true keeps Enter away from the focused widget, so it isn't also handled as
            // a button press.
            eventsPanel.performDuplicate(); return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() { safeDiscardAndReload(); if (this.minecraft != null) this.minecraft.setScreen(this.parent); }

    /**
     * The panel being left is saved before the index changes. Every panel's create mode and
     * dropdowns are then reset so that no half-finished state carries into the new tab.
     */
    private void switchTab(int tabIndex) {
        if (currentTab == 0) universalPanel.save();
        if (currentTab == 1) eventsPanel.save();
        if (currentTab == 2) audiosPanel.save();
        if (currentTab == 3) syncGroupsPanel.save();
        currentTab = tabIndex;

        eventsPanel.isCreatingNewEvent = false; eventsPanel.closeAllDropdowns();
        audiosPanel.isCreatingNewTrack = false; audiosPanel.closeAllDropdowns();
        universalPanel.clearMemory();
        syncGroupsPanel.isCreatingNewGroup = false; syncGroupsPanel.closeAllDropdowns();

        rebuildWidgets();
    }

    /**
     * After writing the config, the mob cache is invalidated and each panel's memory is cleared,
     * so both pick up the saved values on the next rebuild.
     */
    private void saveOnly() {
        if (currentTab == 0) universalPanel.save(); if (currentTab == 1) eventsPanel.save();
        if (currentTab == 2) audiosPanel.save(); if (currentTab == 3) syncGroupsPanel.save();
        MusicConfigSaver.saveConfig(); ContextEvaluator.invalidateMobCache();
        if(universalPanel != null) universalPanel.clearMemory(); if(eventsPanel != null) eventsPanel.clearMemory();
        if(audiosPanel != null) audiosPanel.clearMemory(); if(syncGroupsPanel != null) syncGroupsPanel.clearMemory();
        rebuildWidgets();
    }

    /**
     * The reload puts new event and track objects in place of the old ones. The active event's
     * name and the playing track's id are captured first so that the engine can be pointed at the
     * matching new objects afterwards.
     */
    private void safeDiscardAndReload() {
        String activeEventName = PriorityEngine.currentActiveEvent != null ? PriorityEngine.currentActiveEvent.eventName : null;
        String activeTrackId = AudioController.currentPlayingTrack != null ? AudioController.currentPlayingTrack.trackId : null;
        MusicConfigManager.reload();
        // When the active event is gone from the reloaded config, the active event is cleared.
        if (activeEventName != null && MusicConfigManager.LOADED_EVENTS.containsKey(activeEventName)) PriorityEngine.currentActiveEvent = MusicConfigManager.LOADED_EVENTS.get(activeEventName);
        else PriorityEngine.currentActiveEvent = null;

        if (activeTrackId != null) {
            AudioTrack newTrackRef = null;
            // Linear search by trackId, where the first match wins. When no track matches,
            // currentPlayingTrack keeps pointing at the old object.
            for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                if (t.trackId.equals(activeTrackId)) { newTrackRef = t; break; }
            }
            if (newTrackRef != null) AudioController.currentPlayingTrack = newTrackRef;
        }

        if(universalPanel != null) universalPanel.clearMemory(); if(eventsPanel != null) eventsPanel.clearMemory();
        if(audiosPanel != null) audiosPanel.clearMemory(); if(syncGroupsPanel != null) syncGroupsPanel.clearMemory();
    }
}
