/*
 * Builds a client-side config panel where music events are gathered into named sync groups. The
 * list of groups is derived on each rebuild from the syncGroup field of every loaded event, plus
 * names created through the panel's dialog. Widgets are recreated by init whenever requestRebuild
 * runs, while selection, scroll and search state survive in fields; sort mode and query are
 * static, so they outlive the panel. The selected group's members are edited as a comma-separated
 * text box and written back onto the events by save(). updateLayout must run before init, because
 * the column positions stay zero until it does.
 */
package com.telrivio.music_events.config.panels;

import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.SearchableDropdownWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Holds one panel's widgets and state. The owning screen routes layout, rendering, clicks and
 * scrolling here and supplies the rebuild callback that triggers init again.
 */
public class SyncGroupsPanel {
    private final Font font;
    private int centerX;
    private int contentY;
    private final Runnable requestRebuild;

    // State Variables
    public boolean isCreatingNewGroup = false;
    public String selectedGroupName = null;
    private int groupListScrollOffset = 0;
    /**
     * Rows shown at once in the group list, recomputed from the screen height by updateLayout.
     */
    private int MAX_VISIBLE_GROUPS = 10;

    private int leftColX, inputStartX, labelRightAlignX;
    private EditBox newGroupNameBox;
    private String newGroupNameText = "";
    private boolean shouldFocusNewGroupBox = false;

    private final List<Object> hideableWidgets = new ArrayList<>();
    private SearchableDropdownWidget eventSelectorDropdown;
    private Button btnDeleteGroup;

    /**
     * Groups created through the dialog are kept here so they still appear with no linked events,
     * since every other group exists only through some event's syncGroup.
     */
    private final Set<String> manuallyCreatedGroups = new HashSet<>();
    /**
     * Keyed by a fixed name; only the "linked_events" box is stored, and save() and the dropdown
     * callback read it from here.
     */
    private final Map<String, EditBox> activeBoxes = new HashMap<>();

    public static int savedSortMode = 0;
    public static String savedSearchQuery = "";
    private EditBox searchBox;
    private boolean shouldFocusSearchBox = false;
    /**
     * Filled by updateFilteredGroups during init, then read by render and mouseScrolled until the
     * next rebuild.
     */
    private List<String> cachedFilteredGroups = new ArrayList<>();
    private Map<String, List<String>> groupToEventsMap = new HashMap<>();

    /**
     * The list is capped at 10 rows when no height is left. A small positive height still gets at
     * least 3 rows, even if they overflow.
     */
    public void updateLayout(int centerX, int contentY, int screenHeight) {
        this.centerX = centerX;
        this.contentY = contentY;
        int availableHeight = screenHeight - contentY - 60;
        if (availableHeight > 0) {
            // The list starts 65 pixels below contentY, and each row is 22 pixels tall. For
            // example, a screen height of 400 with contentY 40 gives 235 / 22 = 10 rows, and the
            // result is never below 3.
            int groupListHeight = screenHeight - (contentY + 65) - 60;
            this.MAX_VISIBLE_GROUPS = Math.max(3, groupListHeight / 22);
        } else {
            this.MAX_VISIBLE_GROUPS = 10;
        }

        // The left column is kept at x 110 or more so that the event-count labels drawn to its
        // left stay on screen. For example, centerX 300 gives leftColX 110, inputStartX max(270,
        // 348) = 348 and labelRightAlignX 340.
        leftColX = Math.max(110, centerX - 250);
        inputStartX = Math.max(leftColX + 160, centerX + 48);
        labelRightAlignX = inputStartX - 8;
    }

    public SyncGroupsPanel(Font font, int centerX, int contentY, Runnable requestRebuild) {
        this.font = font;
        this.centerX = centerX;
        this.contentY = contentY;
        this.requestRebuild = requestRebuild;

        // A left click (button 0) adds the chosen event if it is absent; a right click (button 1)
        // removes it. For example, "a, b" with "c" left-clicked becomes "a, b, c". Other buttons
        // rewrite the box unchanged.
        this.eventSelectorDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("linked_events");
            if (wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                // An empty box would split into one blank entry, so blanks are filtered out.
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                if (button == 0) { if (!list.contains(selected)) list.add(selected); }
                else if (button == 1) { list.remove(selected); }
                wBox.setValue(String.join(", ", list));
            }
        });
    }

    /**
     * Rebuilds the group map from scratch. Manual groups go in first with empty lists, then each
     * event is appended to its group, so a group with no events can only come from
     * manuallyCreatedGroups.
     */
    private void updateFilteredGroups() {
        groupToEventsMap.clear();

        for (String custom : manuallyCreatedGroups) {
            groupToEventsMap.put(custom, new ArrayList<>());
        }

        for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
            if (ev.syncGroup != null && !ev.syncGroup.isEmpty()) {
                groupToEventsMap.computeIfAbsent(ev.syncGroup, k -> new ArrayList<>()).add(ev.eventName);
            }
        }

        // The filter is a case-insensitive substring match, so an empty query keeps every group.
        String query = savedSearchQuery.toLowerCase();

        cachedFilteredGroups = groupToEventsMap.keySet().stream()
                .filter(g -> g.toLowerCase().contains(query))
                .collect(Collectors.toList());

        // Mode 0 sorts alphabetically and mode 1 sorts by event count, largest first. Any other
        // value leaves the HashMap key order.
        if (savedSortMode == 0) {
            cachedFilteredGroups.sort(String.CASE_INSENSITIVE_ORDER);
        } else if (savedSortMode == 1) {
            cachedFilteredGroups.sort((g1, g2) -> Integer.compare(groupToEventsMap.get(g2).size(), groupToEventsMap.get(g1).size()));
        }

        // Clamps the scroll after filtering shrinks the list. For example, 12 groups with 10 rows
        // allow offset 0 to 2.
        int maxOffset = Math.max(0, cachedFilteredGroups.size() - MAX_VISIBLE_GROUPS);
        if (groupListScrollOffset > maxOffset) groupListScrollOffset = maxOffset;
    }

    public void init(Consumer<Object> addWidgetCallback) {
        // Clearing the boxes means save() sees no stale box once the selection is cleared or the
        // dialog is shown.
        activeBoxes.clear();
        hideableWidgets.clear();

        // In creation mode only the dialog's box and two buttons exist; the early return leaves
        // out the list and the editor.
        if (isCreatingNewGroup) {
            newGroupNameBox = new EditBox(font, centerX - 70, contentY + 30, 140, 20, Component.literal("Group Name"));
            newGroupNameBox.setMaxLength(50);
            newGroupNameBox.setValue(newGroupNameText);
            newGroupNameBox.setResponder(s -> newGroupNameText = s);
            addWidgetCallback.accept(newGroupNameBox); hideableWidgets.add(newGroupNameBox);

            Button btnCreateGroup = Button.builder(Component.literal("§aCreate"), b -> {
                // Spaces become underscores, so " my group " becomes "my_group". An empty name
                // simply closes the dialog.
                String cleanName = newGroupNameBox.getValue().trim().replace(" ", "_");
                if (!cleanName.isEmpty()) {
                    manuallyCreatedGroups.add(cleanName);
                    selectedGroupName = cleanName;
                }
                isCreatingNewGroup = false;
                closeAllDropdowns(); requestRebuild.run();
            }).bounds(centerX - 70, contentY + 60, 65, 20).build();
            addWidgetCallback.accept(btnCreateGroup); hideableWidgets.add(btnCreateGroup);

            Button btnCancelGroup = Button.builder(Component.literal("§cCancel"), b -> {
                isCreatingNewGroup = false;
                closeAllDropdowns(); requestRebuild.run();
            }).bounds(centerX + 5, contentY + 60, 65, 20).build();
            addWidgetCallback.accept(btnCancelGroup); hideableWidgets.add(btnCancelGroup);
            return;
        }

        int listY = contentY;

        Button btnCreateNew = Button.builder(Component.literal("§a[+] Create Sync Group"), b -> {
            isCreatingNewGroup = true; shouldFocusNewGroupBox = true; newGroupNameText = ""; closeAllDropdowns(); requestRebuild.run();
        }).bounds(leftColX, listY, 130, 20).build();
        addWidgetCallback.accept(btnCreateNew);
        listY += 25;

        // The search box is created once and only moved on later rebuilds, so its text and cursor
        // survive the rebuild that each keystroke triggers.
        if (searchBox == null) {
            searchBox = new EditBox(font, leftColX, listY, 130, 16, Component.literal("Search..."));
            searchBox.setMaxLength(50);
            searchBox.setValue(savedSearchQuery);
            // Typing rebuilds the panel, so focus is flagged here and restored in render. The
            // scroll returns to the top because the filtered list changes.
            searchBox.setResponder(s -> { savedSearchQuery = s; groupListScrollOffset = 0; shouldFocusSearchBox = true; requestRebuild.run(); });
        } else {
            searchBox.setX(leftColX); searchBox.setY(listY);
        }
        addWidgetCallback.accept(searchBox); hideableWidgets.add(searchBox);
        listY += 20;

        Button btnSortAZ = Button.builder(Component.literal("A-Z"), b -> { savedSortMode = 0; requestRebuild.run(); }).bounds(leftColX, listY, 63, 16).build();
        // The button for the current sort mode is disabled to show which one is active.
        btnSortAZ.active = savedSortMode != 0;
        addWidgetCallback.accept(btnSortAZ); hideableWidgets.add(btnSortAZ);

        Button btnSortSize = Button.builder(Component.literal("Size"), b -> { savedSortMode = 1; requestRebuild.run(); }).bounds(leftColX + 67, listY, 63, 16).build();
        btnSortSize.active = savedSortMode != 1;
        addWidgetCallback.accept(btnSortSize); hideableWidgets.add(btnSortSize);
        listY += 20;

        updateFilteredGroups();

        // Draws at most MAX_VISIBLE_GROUPS rows, starting at the scroll offset; these rows begin
        // at contentY + 65, matching the position render uses for its labels.
        for (int i = 0; i < Math.min(MAX_VISIBLE_GROUPS, cachedFilteredGroups.size() - groupListScrollOffset); i++) {
            String gName = cachedFilteredGroups.get(i + groupListScrollOffset);
            // save() runs before the selection changes, so edits in the previous group's box are
            // written to the events first.
            Button btn = Button.builder(Component.literal(gName), b -> { save(); selectedGroupName = gName; requestRebuild.run(); }).bounds(leftColX, listY, 130, 20).build();
            if (gName.equals(selectedGroupName)) btn.active = false;
            addWidgetCallback.accept(btn);
            listY += 22;
        }

        if (selectedGroupName != null) {
            int linkY = contentY + 25;

            EditBox linkBox = new EditBox(font, inputStartX, linkY, 155, 20, Component.literal(""));
            linkBox.setMaxLength(2000);
            // A selected group missing from the map, such as a newly created name, starts with an
            // empty box.
            List<String> linkedEvents = groupToEventsMap.getOrDefault(selectedGroupName, new ArrayList<>());
            linkBox.setValue(String.join(", ", linkedEvents));
            activeBoxes.put("linked_events", linkBox);
            addWidgetCallback.accept(linkBox); hideableWidgets.add(linkBox);

            Button btnAddLinkBtn = Button.builder(Component.literal("§a+"), b -> {
                List<String> allEligibleEvents = new ArrayList<>();
                // The box's current entries are passed to the dropdown along with every loaded
                // event name.
                List<String> activelyUsed = Arrays.stream(activeBoxes.get("linked_events").getValue().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();

                for(MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) allEligibleEvents.add(ev.eventName);

                eventSelectorDropdown.open("LINKED_EVENTS", inputStartX, linkY + 20, allEligibleEvents, activelyUsed, true, new HashMap<>(), selectedGroupName);
            }).bounds(inputStartX + 160, linkY, 20, 20).build();
            addWidgetCallback.accept(btnAddLinkBtn); hideableWidgets.add(btnAddLinkBtn);

            // Deleting clears the group from its member events and from the manual set. save() is
            // not called, so unsaved box edits are dropped.
            btnDeleteGroup = Button.builder(Component.literal("§cDelete Group"), b -> {
                for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
                    if (ev.syncGroup != null && ev.syncGroup.equals(selectedGroupName)) ev.syncGroup = "";
                }
                manuallyCreatedGroups.remove(selectedGroupName);
                selectedGroupName = null; requestRebuild.run();
            }).bounds(centerX + 60, linkY + 30, 100, 20).build();
            addWidgetCallback.accept(btnDeleteGroup); hideableWidgets.add(btnDeleteGroup);
        }

        // The dropdown's own search box is registered again on every rebuild so it keeps receiving
        // input.
        addWidgetCallback.accept(eventSelectorDropdown.searchBox);
    }

    public void renderBackground(GuiGraphics graphics) {
        if (isCreatingNewGroup) {
            // The oversized fill dims the whole screen behind the 160-by-90 dialog frame.
            graphics.fill(0, 0, 4000, 4000, 0x88000000);
            graphics.fill(centerX - 80, contentY, centerX + 80, contentY + 90, 0xFF222222);
            graphics.renderOutline(centerX - 80, contentY, 160, 90, 0xFF555555);
            graphics.drawCenteredString(font, "Create Sync Group", centerX, contentY + 6, 0xFFFFFF);
        }
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dropdown opens at linkY + 20 and would cover the delete button at linkY + 30, so the
        // button is hidden while it is open.
        if (btnDeleteGroup != null) btnDeleteGroup.visible = !anyDropdownOpen();

        // Focus is applied on the first frame after a rebuild, once the new widgets belong to the
        // screen, and the flag is then cleared.
        if (shouldFocusNewGroupBox && newGroupNameBox != null) {
            newGroupNameBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.setFocused(newGroupNameBox);
            shouldFocusNewGroupBox = false;
        }

        if (shouldFocusSearchBox && searchBox != null) {
            searchBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.setFocused(searchBox);
            shouldFocusSearchBox = false;
        }

        if (!isCreatingNewGroup) {
            // The bar height is proportional to the visible share of the list. For example, 20
            // groups and 10 rows give h 220 and barH 110; at offset 5 of 10, the bar starts 55
            // pixels down.
            int maxOffsetL = Math.max(0, cachedFilteredGroups.size() - MAX_VISIBLE_GROUPS);
            int listStartPixel = contentY + 65;
            if (maxOffsetL > 0) {
                int h = MAX_VISIBLE_GROUPS * 22;
                int barH = (int) ((float) MAX_VISIBLE_GROUPS / Math.max(1, cachedFilteredGroups.size()) * h);
                int yPos = listStartPixel + (int) ((float) groupListScrollOffset / maxOffsetL * (h - barH));
                graphics.fill(leftColX + 132, listStartPixel, leftColX + 134, listStartPixel + h, 0xFF333333);
                graphics.fill(leftColX + 132, yPos, leftColX + 134, yPos + barH, 0xFF00FF00);
            }

            int currentTabY = listStartPixel;
            for (int i = 0; i < Math.min(MAX_VISIBLE_GROUPS, cachedFilteredGroups.size() - groupListScrollOffset); i++) {
                String gName = cachedFilteredGroups.get(i + groupListScrollOffset);
                // Each visible row gets a count label right-aligned 5 pixels left of its button,
                // or EMPTY when the group has no events.
                int evCount = groupToEventsMap.getOrDefault(gName, new ArrayList<>()).size();
                String infoStr = "Events: " + evCount;
                if (evCount == 0) infoStr = "§cEMPTY";

                int strWidth = font.width(infoStr);
                graphics.drawString(font, infoStr, leftColX - strWidth - 5, currentTabY + 6, 0xFFFFAA00, false);
                currentTabY += 22;
            }
        }

        if (!isCreatingNewGroup && selectedGroupName != null) {
            graphics.drawCenteredString(font, "Editing Sync Group: §e" + selectedGroupName, centerX + 60, contentY - 15, 0xFFFFFF);

            int linkY = contentY + 25;
            String linkLabel = "LINKED EVENTS:";
            graphics.drawString(font, linkLabel, labelRightAlignX - font.width(linkLabel), linkY + 6, 0x00FFCC, false);
        }

        eventSelectorDropdown.render(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click the dropdown did not consume but that still closed it commits the box edits
        // through save() and a rebuild.
        boolean wasOpen = anyDropdownOpen();
        if (eventSelectorDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (wasOpen && !anyDropdownOpen()) { save(); requestRebuild.run(); return true; }

        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (eventSelectorDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        // Scrolling is handled only to the left of centerX - 60, over the group list.
        if (mouseX > centerX - 60) return false;

        int maxOffset = Math.max(0, cachedFilteredGroups.size() - MAX_VISIBLE_GROUPS);
        if (maxOffset > 0) {
            // A positive delta moves up one row and a negative delta moves down one row, each
            // within 0 to maxOffset.
            if (delta > 0 && groupListScrollOffset > 0) { groupListScrollOffset--; requestRebuild.run(); return true; }
            if (delta < 0 && groupListScrollOffset < maxOffset) { groupListScrollOffset++; requestRebuild.run(); return true; }
        }

        return false;
    }

    /**
     * Every current member is cleared first, then each listed name is set. Events deleted from the
     * box leave the group, events listed here are taken from any other group, and names matching
     * no event are ignored.
     */
    public void save() {
        if (selectedGroupName != null && activeBoxes.containsKey("linked_events")) {
            List<String> linkedEvents = Arrays.stream(activeBoxes.get("linked_events").getValue().split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();

            for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
                if (ev.syncGroup != null && ev.syncGroup.equals(selectedGroupName)) ev.syncGroup = "";
                if (linkedEvents.contains(ev.eventName)) ev.syncGroup = selectedGroupName;
            }
        }
    }

    /**
     * Drops the dialog-created groups and the selection; groups that events still reference
     * reappear on the next rebuild.
     */
    public void clearMemory() {
        closeAllDropdowns();
        manuallyCreatedGroups.clear();
        selectedGroupName = null;
    }
    public void closeAllDropdowns() { eventSelectorDropdown.close(); }
    public boolean anyDropdownOpen() { return eventSelectorDropdown.isOpen(); }
}
