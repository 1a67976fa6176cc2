/*
 * Lets the user edit the global ("universal") music settings, which are static fields on
 * MusicConfigManager, through a scrollable list of parameter rows. activeUniParams holds the rows.
 * It is seeded from config values that differ from their defaults, and the add-parameter picker
 * and the [x] buttons change it. init builds each row as a toggle button, a cycling button, a list
 * text box with a picker, or a plain text box, and passes every widget to the host screen through
 * a callback. Text edits stay in the boxes, and cycled values stay in activeDropdownValues, until
 * save() parses them back into MusicConfigManager. For most scalar settings, save() also pushes
 * the new value to every loaded event that still held the old universal value. Any change to rows
 * or scrolling calls save() where needed and then requestRebuild, so the host discards the widgets
 * and calls init again.
 */
package com.telrivio.music_events.config.panels;

import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.MusicParameterRegistry;
import com.telrivio.music_events.config.SearchableDropdownWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class UniversalPanel {

    /**
     * Shared by every panel instance and filled lazily by render, for example "fade_in" maps to
     * "FADE IN:".
     */
    private static final Map<String, String> LABEL_CACHE = new HashMap<>();

    private final Font font;
    /**
     * Layout anchors used by both init and render; updateLayout replaces them, and the next init
     * uses the new values.
     */
    private int centerX;
    private int contentY;
    /**
     * Supplied by the host screen; running it must lead to init being called again, because row
     * positions, the scroll window and the row list are only applied while widgets are built.
     */
    private final Runnable requestRebuild;

    /**
     * Text boxes from the most recent init, keyed by parameter name. save() only writes parameters
     * that have an entry here, so a row that is scrolled out of view still needs a box for its
     * value to be saved.
     */
    private final Map<String, EditBox> activeBoxes = new HashMap<>();
    /**
     * Pending choices for cycling parameters. init does not clear this map, so a choice survives
     * rebuilds until save() applies it.
     */
    private final Map<String, String> activeDropdownValues = new HashMap<>();
    /**
     * Ordered row list and also the display order. It is filled by populateActiveParams only when
     * empty, so rows the user adds or removes persist across rebuilds until clearMemory.
     */
    private final List<String> activeUniParams = new ArrayList<>();

    /**
     * Index of the first visible row, kept between 0 and size minus MAX_VISIBLE_PARAMS by
     * mouseScrolled.
     */
    private int scrollOffset = 0;
    private int MAX_VISIBLE_PARAMS = 8;

    /**
     * Overlay pickers that are created once and reused across rebuilds; only their search boxes
     * are registered again on each init.
     */
    private SearchableDropdownWidget addParamDropdown;
    private SearchableDropdownWidget cooldownDropdown;
    private SearchableDropdownWidget whitelistDropdown;
    private SearchableDropdownWidget guiBlacklistDropdown;
    private SearchableDropdownWidget mobBlacklistDropdown;

    private Button btnAddParam;

    public UniversalPanel(Font font, int centerX, int contentY, Runnable requestRebuild) {
        this.font = font;
        this.centerX = centerX;
        this.contentY = contentY;
        this.requestRebuild = requestRebuild;

        // Left click (button 0) adds the chosen parameter unless it is already listed; right click
        // (button 1) removes it and resets its config value to the default. save() runs first so
        // text typed in the current boxes is written before the rebuild throws those boxes away.
        addParamDropdown = new SearchableDropdownWidget(font, 140, 10, (selected, button) -> {
            save();
            // A newly added parameter appears with its current config value, because init fills
            // new boxes from getUniStringValue.
            if (button == 0) { if (!activeUniParams.contains(selected)) activeUniParams.add(selected); } else if (button == 1) { activeUniParams.remove(selected); resetUniParamToDefault(selected); }
            requestRebuild.run();
        });

        whitelistDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            // Strips the tag prefix through "]", so "[BIOME] Forest" becomes "Forest". If there is
            // no "]", indexOf gives -1 and substring(0) keeps the whole string.
            String cleanName = selected.substring(selected.indexOf("]") + 1).trim();
            // The picker only edits the text box; MusicConfigManager changes when save() reads the
            // box later.
            EditBox wBox = activeBoxes.get("interrupt_whitelist");
            if (wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                // Turns the box text into trimmed, non-empty names so blank entries left by stray
                // commas are dropped.
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                // Right click removes only the first matching occurrence.
                if (button == 0) list.add(cleanName); else if (button == 1) list.remove(cleanName);
                wBox.setValue(String.join(", ", list));
            }
        });
        whitelistDropdown.multiSelectMode = true;

        cooldownDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            String cleanName = selected.substring(selected.indexOf("]") + 1).trim();
            EditBox wBox = activeBoxes.get("cooldown_group_events");
            if (wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                // Unlike the whitelist picker, this one checks for an existing entry before
                // adding, so a name is not appended twice from here.
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).toList());
                if (button == 0 && !list.contains(cleanName)) list.add(cleanName);
                else if (button == 1) list.remove(cleanName);
                wBox.setValue(String.join(", ", list));
            }
        });
        cooldownDropdown.multiSelectMode = true;

        guiBlacklistDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("gui_muffling_blacklist");
            EditBox syncBox = activeBoxes.get("server_nbt_sync");
            // The "(Type manually)" entry is a placeholder that changes nothing and leaves the box
            // for the user to type into.
            if (wBox != null && !selected.equals("(Type manually)")) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                if (button == 0) {
                    list.add(selected.trim());
                } else if (button == 1) {
                    list.remove(selected.trim());
                }
                wBox.setValue(String.join(", ", list));
            }
        });
        guiBlacklistDropdown.multiSelectMode = true;

        mobBlacklistDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("mob_blacklist");
            // Same comma-list editing as the GUI picker, but it writes to the mob_blacklist box.
            if (wBox != null && !selected.equals("(Type manually)")) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                if (button == 0) {
                    list.add(selected.trim());
                } else if (button == 1) {
                    list.remove(selected.trim());
                }
                wBox.setValue(String.join(", ", list));
            }
        });
        mobBlacklistDropdown.multiSelectMode = true;
    }

    public void updateLayout(int centerX, int contentY, int screenHeight) {
        this.centerX = centerX; this.contentY = contentY;
        // Keeps 90 px of the screen below the rows for the add button and margins. For example,
        // screenHeight 400 and contentY 60 give 250 px, and 250/25 gives 10 rows; at least 3 rows
        // are always shown.
        int availableHeight = screenHeight - contentY - 60 - 30;
        this.MAX_VISIBLE_PARAMS = Math.max(3, availableHeight / 25);
    }

    public void init(Consumer<AbstractWidget> addWidgetCallback) {
        // Boxes from the previous build are no longer on screen. Any typed text in them must
        // already have been saved before the rebuild.
        activeBoxes.clear();

        // Seeds rows from the config only when nothing is listed, so a rebuild never undoes the
        // user's own additions.
        if (activeUniParams.isEmpty()) populateActiveParams();

        int rowY = contentY;
        for (int i = 0; i < activeUniParams.size(); i++) {
            String param = activeUniParams.get(i);
            // Off-window rows still get widgets, moved to y -9999 and made invisible and inactive.
            // That keeps every row's box in activeBoxes for save() while only the window of
            // MAX_VISIBLE_PARAMS rows can be seen or clicked.
            boolean isVisible = (i >= scrollOffset && i < scrollOffset + MAX_VISIBLE_PARAMS);
            int currentY = isVisible ? rowY : -9999;

            boolean isWide = MusicParameterRegistry.isWideBoxParam(param);
            // Wide parameters start at centerX+20 with a 155 px box; the others start at
            // centerX+100 with an 80 px box.
            int inputStartX = isWide ? centerX + 20 : centerX + 100;
            int boxWidth = isWide ? 155 : 80;

            if (MusicParameterRegistry.isUniversalBoolean(param)) {
                // The toggle writes to the config immediately through setUniBoolean, unlike text
                // boxes that wait for save(), and then relabels itself from the new value.
                Button btn = Button.builder(Component.literal(getUniBoolean(param) ? "§aTrue" : "§cFalse"), b -> {
                    toggleUniBoolean(param); b.setMessage(Component.literal(getUniBoolean(param) ? "§aTrue" : "§cFalse"));
                }).bounds(inputStartX, currentY, 80, 20).build();
                btn.visible = isVisible; btn.active = isVisible; addWidgetCallback.accept(btn);

                Button xBtn = Button.builder(Component.literal("§c[x]"), b -> removeParam(param)).bounds(inputStartX + 85, currentY, 20, 20).build();
                xBtn.visible = isVisible; xBtn.active = isVisible; addWidgetCallback.accept(xBtn);
            } else if (MusicParameterRegistry.isDropdownParam(param)) {
                // A pending cycled choice takes priority over the stored config value.
                String val = activeDropdownValues.getOrDefault(param, getUniStringValue(param));
                Button btn = Button.builder(Component.literal(val), b -> {
                    List<String> options = MusicParameterRegistry.getOptionsForParam(param);
                    String curr = activeDropdownValues.getOrDefault(param, getUniStringValue(param));
                    // If the current value is not among the options, indexOf gives -1, so (−1+1) %
                    // n selects the first option. With three options and the current one at index
                    // 2, the next index is 3 % 3 = 0, which wraps to the start.
                    int idx = options.indexOf(curr);
                    String next = options.get((idx + 1) % options.size());
                    // The choice is only stored as pending; updateUniString applies it when save()
                    // runs.
                    activeDropdownValues.put(param, next); b.setMessage(Component.literal(next));
                }).bounds(inputStartX, currentY, 80, 20).build();
                btn.visible = isVisible; btn.active = isVisible; addWidgetCallback.accept(btn);

                Button xBtn = Button.builder(Component.literal("§c[x]"), b -> removeParam(param)).bounds(inputStartX + 85, currentY, 20, 20).build();
                xBtn.visible = isVisible; xBtn.active = isVisible; addWidgetCallback.accept(xBtn);
            } else if (param.equals("interrupt_whitelist") || param.equals("cooldown_group_events") || param.equals("gui_muffling_blacklist") || param.equals("mob_blacklist") || param.equals("server_nbt_sync")) {
                EditBox box = new EditBox(font, inputStartX, currentY, boxWidth, 20, Component.literal(""));
                box.setMaxLength(2000);
                if (param.equals("interrupt_whitelist")) {
                    box.setValue(String.join(", ", MusicConfigManager.uniInterruptWhitelist));
                } else if (param.equals("cooldown_group_events")) {
                    box.setValue(String.join(", ", MusicConfigManager.uniCooldownGroupEvents));
                } else if (param.equals("gui_muffling_blacklist")) {
                    box.setValue(String.join(", ", MusicConfigManager.uniGuiMufflingBlacklist));
                } else if (param.equals("server_nbt_sync")) {
                    box.setValue(String.join(", ", MusicConfigManager.SERVER_SYNC_KEYS));
                } else if (param.equals("mob_blacklist")) {
                    box.setValue(String.join(", ", MusicConfigManager.uniMobBlacklist));
                }
                box.visible = isVisible; box.active = isVisible;
                activeBoxes.put(param, box); addWidgetCallback.accept(box);

                // The "+" button opens the matching picker just below the box, and entries already
                // in the box are passed as in-use.
                Button btnAddToList = Button.builder(Component.literal("§a+"), b -> {
                    if (param.equals("interrupt_whitelist") || param.equals("cooldown_group_events")) {
                        List<String> allEventTags = new ArrayList<>();
                        List<String> activelyUsedTags = new ArrayList<>();
                        List<String> currentNames = new ArrayList<>();

                        EditBox wBox = activeBoxes.get(param);
                        if (wBox != null) {
                            // The bare event names in the box are compared with each event's name
                            // to decide which tags are marked as in use.
                            currentNames = Arrays.stream(wBox.getValue().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
                        }

                        for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
                            // The tag form "[TRIGGER] name" is what the picker callbacks strip
                            // back to the bare name after "]".
                            String tag = "[" + ev.triggerType.toUpperCase() + "] " + ev.eventName;
                            allEventTags.add(tag);
                            if (currentNames.contains(ev.eventName)) activelyUsedTags.add(tag);
                        }

                        if (param.equals("interrupt_whitelist")) whitelistDropdown.open("WHITELIST", inputStartX, currentY + 20, allEventTags, activelyUsedTags, true);
                        else cooldownDropdown.open("COOLDOWN", inputStartX, currentY + 20, allEventTags, activelyUsedTags, true);
                    } else if (param.equals("server_nbt_sync")) {
                        // server_nbt_sync has no picker; keys are typed manually.
                    } else if (param.equals("gui_muffling_blacklist")) {
                        List<String> options = new ArrayList<>(Arrays.asList(
                                "InventoryScreen",
                                "ChatScreen",
                                "PauseScreen",
                                "TitleScreen",
                                "DeathScreen",
                                "SignEditScreen",
                                "EnchantmentScreen",
                                "AnvilScreen",
                                "BrewingStandScreen",
                                "CraftingScreen",
                                "HopperScreen",
                                "FurnaceScreen"
                        ));
                        // The placeholder goes last, after the fixed screen class names.
                        options.add("(Type manually)");
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get("gui_muffling_blacklist");
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) activelyUsedTags.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                        }
                        guiBlacklistDropdown.open("GUI_BLACKLIST", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    } else if (param.equals("mob_blacklist")) {
                        List<String> options = new ArrayList<>(Arrays.asList(
                                "category:undead",
                                "category:arthropod",
                                "category:water",
                                "category:illager",
                                "category:monster",
                                "category:creature",
                                "category:ambient",
                                "category:water_creature",
                                "category:water_ambient",
                                "category:misc"
                        ));
                        // Every registered entity id is offered after the category entries.
                        BuiltInRegistries.ENTITY_TYPE.keySet().forEach(rl -> options.add(rl.toString()));
                        options.add("(Type manually)");
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get("mob_blacklist");
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) activelyUsedTags.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                        }
                        mobBlacklistDropdown.open("MOB_BLACKLIST", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    }
                }).bounds(inputStartX + boxWidth + 5, currentY, 20, 20).build();
                btnAddToList.visible = isVisible; btnAddToList.active = isVisible; addWidgetCallback.accept(btnAddToList);

                // This [x] sits after the "+" button, so it is 25 px further right than on plain
                // box rows.
                Button xBtn = Button.builder(Component.literal("§c[x]"), b -> removeParam(param)).bounds(inputStartX + boxWidth + 30, currentY, 20, 20).build();
                xBtn.visible = isVisible; xBtn.active = isVisible; addWidgetCallback.accept(xBtn);
            } else {
                // Every other parameter becomes a plain 200-character box showing its current
                // config value. getUniStringValue returns "" for names it does not know.
                EditBox box = new EditBox(font, inputStartX, currentY, boxWidth, 20, Component.literal(""));
                box.setMaxLength(200); box.setValue(getUniStringValue(param));
                box.visible = isVisible; box.active = isVisible;
                activeBoxes.put(param, box); addWidgetCallback.accept(box);

                Button xBtn = Button.builder(Component.literal("§c[x]"), b -> removeParam(param)).bounds(inputStartX + boxWidth + 5, currentY, 20, 20).build();
                xBtn.visible = isVisible; xBtn.active = isVisible; addWidgetCallback.accept(xBtn);
            }
            // Only visible rows move the y position down, so the window of rows stacks from
            // contentY whatever the scroll offset is.
            if (isVisible) rowY += 25;
        }

        // Places the add button under the visible rows. For example, 10 rows with a window of 8
        // put it at contentY + 8*25 + 5 = contentY + 205.
        int btnY = contentY + (Math.min(activeUniParams.size(), MAX_VISIBLE_PARAMS) * 25) + 5;
        btnAddParam = Button.builder(Component.literal("§a[+] Add Parameter"), b -> {
            // Collects the description lines of each universal parameter that has one, keyed by
            // name, and passes them to the picker with the full parameter list. The currently
            // active rows are passed as in-use.
            Map<String, List<String>> tmap = new HashMap<>();
            for (String p : MusicParameterRegistry.UNIVERSAL_PARAMS) {
                List<String> desc = MusicParameterRegistry.getParameterDescription(p);
                if (desc != null) tmap.put(p, desc);
            }
            addParamDropdown.open("UNI_PARAM", centerX + 30, btnY + 20, MusicParameterRegistry.UNIVERSAL_PARAMS, activeUniParams, true, tmap);
        }).bounds(centerX + 30, btnY, 140, 20).build();
        addWidgetCallback.accept(btnAddParam);

        // Each picker's search box is registered again on every build, because the host drops all
        // widgets when it rebuilds.
        addWidgetCallback.accept(addParamDropdown.searchBox);
        addWidgetCallback.accept(whitelistDropdown.searchBox);
        addWidgetCallback.accept(cooldownDropdown.searchBox);
        addWidgetCallback.accept(guiBlacklistDropdown.searchBox);
        addWidgetCallback.accept(mobBlacklistDropdown.searchBox);
    }

    private void removeParam(String param) {
        // The order matters. Saving first keeps edits in the other boxes, and the reset then
        // writes the removed parameter's default into the config and the events that follow it.
        // Closing the pickers keeps one from staying open against a row that no longer exists.
        save(); activeUniParams.remove(param); resetUniParamToDefault(param); closeAllDropdowns(); requestRebuild.run();
    }

    public void renderBackground(GuiGraphics graphics) {}

    /**
     * Draws only the labels, tooltips and scrollbar, because the row widgets are drawn by the
     * host. Dropdowns are drawn last so they appear above the rows.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int rowY = contentY;
        for (int i = 0; i < activeUniParams.size(); i++) {
            if (i < scrollOffset || i >= scrollOffset + MAX_VISIBLE_PARAMS) continue;
            String param = activeUniParams.get(i);
            String label = LABEL_CACHE.computeIfAbsent(param, k -> k.replace("_", " ").toUpperCase() + ":");

            boolean isWide = MusicParameterRegistry.isWideBoxParam(param);
            int inputStartX = isWide ? centerX + 20 : centerX + 100;
            // Labels are right-aligned so their text ends 10 px left of the input column.
            int labelAlignX = inputStartX - 10;

            int textWidth = font.width(label);
            int labelX = labelAlignX - textWidth;
            int labelY = rowY + 6;

            graphics.drawString(font, label, labelX, labelY, 0xA0A0A0, false);

            // The tooltip is suppressed while any picker is open so it does not cover the overlay;
            // the hover area is the label's width and about 12 px tall.
            if (!anyDropdownOpen() && mouseX >= labelX && mouseX <= labelX + textWidth && mouseY >= labelY - 2 && mouseY <= labelY + 10) {
                List<String> descList = MusicParameterRegistry.getParameterDescription(param);
                if (descList != null) {
                    List<Component> tooltipLines = new ArrayList<>();
                    for (String line : descList) tooltipLines.add(Component.literal(line));
                    graphics.renderComponentTooltip(font, tooltipLines, mouseX, mouseY);
                }
            }

            rowY += 25;
        }

        // The scrollbar appears only when there are more rows than fit.
        int maxOffset = Math.max(0, activeUniParams.size() - MAX_VISIBLE_PARAMS);
        if (maxOffset > 0) {
            int h = MAX_VISIBLE_PARAMS * 25;
            // For example, 12 rows with a window of 8 give maxOffset 4, track height 200, thumb
            // height 8/12*200 = 133, and at offset 2 a thumb top of contentY + 0.5*67 = contentY +
            // 33.
            int barH = (int)((MAX_VISIBLE_PARAMS / (float)Math.max(1, activeUniParams.size())) * h);
            int yPos = contentY + (int)((scrollOffset / (float)maxOffset) * (h - barH));
            graphics.fill(centerX + 230, contentY, centerX + 232, contentY + h, 0xFF333333);
            graphics.fill(centerX + 230, yPos, centerX + 232, yPos + barH, 0xFF00FF00);
        }

        if (addParamDropdown != null) addParamDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (whitelistDropdown != null) whitelistDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (cooldownDropdown != null) cooldownDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (guiBlacklistDropdown != null) guiBlacklistDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (mobBlacklistDropdown != null) mobBlacklistDropdown.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Pickers get the click first in a fixed order, and the first one that handles it ends the
     * routing.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean wasOpen = anyDropdownOpen();

        if (addParamDropdown != null && addParamDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (whitelistDropdown != null && whitelistDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (cooldownDropdown != null && cooldownDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (guiBlacklistDropdown != null && guiBlacklistDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (mobBlacklistDropdown != null && mobBlacklistDropdown.mouseClicked(mouseX, mouseY, button)) return true;

        // A click that no picker handled but that closed one counts as finishing a picker session.
        // Saving and rebuilding then brings the box-based config and the row widgets in line with
        // the picks made.
        if (wasOpen && !anyDropdownOpen()) {
            save();
            requestRebuild.run();
            return true;
        }

        return false;
    }

    /**
     * Open pickers get the wheel first; otherwise a positive delta moves the window up one row and
     * a negative delta moves it down. Each step triggers a rebuild because row positions are fixed
     * in init.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (addParamDropdown != null && addParamDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (whitelistDropdown != null && whitelistDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (cooldownDropdown != null && cooldownDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (guiBlacklistDropdown != null && guiBlacklistDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (mobBlacklistDropdown != null && mobBlacklistDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;

        int maxOffset = Math.max(0, activeUniParams.size() - MAX_VISIBLE_PARAMS);
        if (maxOffset > 0) {
            if (delta > 0 && scrollOffset > 0) { scrollOffset--; requestRebuild.run(); return true; }
            if (delta < 0 && scrollOffset < maxOffset) { scrollOffset++; requestRebuild.run(); return true; }
        }
        return false;
    }

    public void closeAllDropdowns() {
        if (addParamDropdown != null) addParamDropdown.close();
        if (whitelistDropdown != null) whitelistDropdown.close();
        if (cooldownDropdown != null) cooldownDropdown.close();
        if (guiBlacklistDropdown != null) guiBlacklistDropdown.close();
        if (mobBlacklistDropdown != null) mobBlacklistDropdown.close();
    }

    /**
     * Used to block label tooltips and to spot a picker closing during mouseClicked.
     */
    public boolean anyDropdownOpen() {
        return (addParamDropdown != null && addParamDropdown.isOpen()) ||
                (whitelistDropdown != null && whitelistDropdown.isOpen()) ||
                (cooldownDropdown != null && cooldownDropdown.isOpen()) ||
                (guiBlacklistDropdown != null && guiBlacklistDropdown.isOpen()) ||
                (mobBlacklistDropdown != null && mobBlacklistDropdown.isOpen());
    }

    /**
     * Any parse failure returns the fallback. Callers pass the current config value, so
     * unparseable text leaves the setting unchanged.
     */
    private float safeParseFloat(String val, float fallback) {
        try { return Float.parseFloat(val); } catch (Exception e) { return fallback; }
    }

    /**
     * Events whose min and max both exactly equal the old universal pair are treated as following
     * the universal value and get the new pair; events with their own values are left alone.
     */
    private void updateUniTimeBetween(float min, float max) {
        float oldMin = MusicConfigManager.uniTimeBetween;
        float oldMax = MusicConfigManager.uniTimeBetweenMax;

        MusicConfigManager.uniTimeBetween = min;
        MusicConfigManager.uniTimeBetweenMax = max;

        for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) {
            if (ev.timeBetweenAudio == oldMin && ev.timeBetweenAudioMax == oldMax) {
                ev.timeBetweenAudio = min;
                ev.timeBetweenAudioMax = max;
            }
        }
    }

    /**
     * Only the universal pair changes here; no events are updated.
     */
    private void updateUniGroupTime(float min, float max) {
        MusicConfigManager.uniCooldownGroupTime = min;
        MusicConfigManager.uniCooldownGroupTimeMax = max;
    }

    /**
     * Each branch saves the old universal value, sets the new one, and copies it to events whose
     * own value still exactly equals the old one. For example, if the universal fade_in is 1.0,
     * event A has 1.0 and event B has 2.5, then setting 3.0 moves A to 3.0 and leaves B at 2.5.
     * cooldown_group_time and gui_muffling_delay change only the universal value, and an unknown
     * name does nothing.
     */
    private void updateUniFloat(String param, float newVal) {
        if (param.equals("fade_in")) { float old = MusicConfigManager.uniFadeIn; MusicConfigManager.uniFadeIn = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.fadeIn == old) ev.fadeIn = newVal; }
        else if (param.equals("fade_out")) { float old = MusicConfigManager.uniFadeOut; MusicConfigManager.uniFadeOut = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.fadeOut == old) ev.fadeOut = newVal; }
        else if (param.equals("persistence")) { float old = MusicConfigManager.uniPersistence; MusicConfigManager.uniPersistence = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.persistence == old) ev.persistence = newVal; }
        else if (param.equals("time_between_audio")) { float old = MusicConfigManager.uniTimeBetween; MusicConfigManager.uniTimeBetween = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.timeBetweenAudio == old) ev.timeBetweenAudio = newVal; }
        else if (param.equals("muffling_when_paused")) { float old = MusicConfigManager.uniMufflingWhenPaused; MusicConfigManager.uniMufflingWhenPaused = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.mufflingWhenPaused == old) ev.mufflingWhenPaused = newVal; }
        else if (param.equals("underwater_muffling")) { float old = MusicConfigManager.uniUnderwaterMuffling; MusicConfigManager.uniUnderwaterMuffling = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.underwaterMuffling == old) ev.underwaterMuffling = newVal; }
        else if (param.equals("gui_muffling")) { float old = MusicConfigManager.uniGuiMuffling; MusicConfigManager.uniGuiMuffling = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.guiMuffling == old) ev.guiMuffling = newVal; }
        else if (param.equals("pause_volume_multiplier")) { float old = MusicConfigManager.uniPauseVolumeMultiplier; MusicConfigManager.uniPauseVolumeMultiplier = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.pauseVolumeMultiplier == old) ev.pauseVolumeMultiplier = newVal; }
        else if (param.equals("cooldown_group_time")) { MusicConfigManager.uniCooldownGroupTime = newVal; }
        else if (param.equals("gui_muffling_delay")) { MusicConfigManager.uniGuiMufflingDelay = newVal; }
    }

    /**
     * Only jukebox_behavior is handled, and events follow it by the same equal-to-old-value rule.
     */
    private void updateUniString(String param, String newVal) {
        if (param.equals("jukebox_behavior")) { String old = MusicConfigManager.uniJukeboxBehavior; MusicConfigManager.uniJukeboxBehavior = newVal; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.jukeboxBehavior.equals(old)) ev.jukeboxBehavior = newVal; }
    }

    /**
     * Writes back only the parameters that currently have a box or a pending dropdown value, so
     * rows that were never built leave their config untouched. Number fields that fail to parse
     * keep their current values.
     */
    public void save() {
        if (activeBoxes.containsKey("fade_in")) updateUniFloat("fade_in", safeParseFloat(activeBoxes.get("fade_in").getValue(), MusicConfigManager.uniFadeIn));
        if (activeBoxes.containsKey("fade_out")) updateUniFloat("fade_out", safeParseFloat(activeBoxes.get("fade_out").getValue(), MusicConfigManager.uniFadeOut));
        if (activeBoxes.containsKey("persistence")) updateUniFloat("persistence", safeParseFloat(activeBoxes.get("persistence").getValue(), MusicConfigManager.uniPersistence));
        // The box text is parsed into a two-element result used as min and max, with the current
        // universal pair passed as the fallback values.
        if (activeBoxes.containsKey("time_between_audio")) { float[] tb = MusicConfigManager.parseCooldownRaw(activeBoxes.get("time_between_audio").getValue(), MusicConfigManager.uniTimeBetween, MusicConfigManager.uniTimeBetweenMax); updateUniTimeBetween(tb[0], tb[1]); }
        if (activeBoxes.containsKey("muffling_when_paused")) updateUniFloat("muffling_when_paused", safeParseFloat(activeBoxes.get("muffling_when_paused").getValue(), MusicConfigManager.uniMufflingWhenPaused));
        if (activeBoxes.containsKey("underwater_muffling")) updateUniFloat("underwater_muffling", safeParseFloat(activeBoxes.get("underwater_muffling").getValue(), MusicConfigManager.uniUnderwaterMuffling));
        if (activeBoxes.containsKey("gui_muffling")) updateUniFloat("gui_muffling", safeParseFloat(activeBoxes.get("gui_muffling").getValue(), MusicConfigManager.uniGuiMuffling));

        if (activeDropdownValues.containsKey("jukebox_behavior")) updateUniString("jukebox_behavior", activeDropdownValues.get("jukebox_behavior"));

        if (activeBoxes.containsKey("pause_volume_multiplier")) updateUniFloat("pause_volume_multiplier", safeParseFloat(activeBoxes.get("pause_volume_multiplier").getValue(), MusicConfigManager.uniPauseVolumeMultiplier));
        if (activeBoxes.containsKey("cooldown_group_time")) { float[] cgt = MusicConfigManager.parseCooldownRaw(activeBoxes.get("cooldown_group_time").getValue(), MusicConfigManager.uniCooldownGroupTime, MusicConfigManager.uniCooldownGroupTimeMax); updateUniGroupTime(cgt[0], cgt[1]); }
        if (activeBoxes.containsKey("gui_muffling_delay")) updateUniFloat("gui_muffling_delay", safeParseFloat(activeBoxes.get("gui_muffling_delay").getValue(), MusicConfigManager.uniGuiMufflingDelay));

        if (activeBoxes.containsKey("interrupt_whitelist")) {
            String whitelistRaw = activeBoxes.get("interrupt_whitelist").getValue();
            List<String> newList = new ArrayList<>();
            if (!whitelistRaw.trim().isEmpty()) newList.addAll(Arrays.stream(whitelistRaw.split(",")).map(String::trim).toList());

            // The old contents are copied before the shared list is cleared. Tracks whose
            // whitelist equals the old universal list (same entries in the same order) then get
            // the new list.
            List<String> oldList = new ArrayList<>(MusicConfigManager.uniInterruptWhitelist);
            MusicConfigManager.uniInterruptWhitelist.clear();
            MusicConfigManager.uniInterruptWhitelist.addAll(newList);
            for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) if (t.interruptWhitelist.equals(oldList)) { t.interruptWhitelist.clear(); t.interruptWhitelist.addAll(newList); }
        }

        if (activeBoxes.containsKey("cooldown_group_events")) {
            String raw = activeBoxes.get("cooldown_group_events").getValue();
            // These lists are replaced wholesale with no per-event propagation.
            MusicConfigManager.uniCooldownGroupEvents.clear();
            if (!raw.trim().isEmpty()) MusicConfigManager.uniCooldownGroupEvents.addAll(Arrays.stream(raw.split(",")).map(String::trim).toList());
        }

        if (activeBoxes.containsKey("gui_muffling_blacklist")) {
            String raw = activeBoxes.get("gui_muffling_blacklist").getValue();
            MusicConfigManager.uniGuiMufflingBlacklist.clear();
            if (!raw.trim().isEmpty()) MusicConfigManager.uniGuiMufflingBlacklist.addAll(Arrays.stream(raw.split(",")).map(String::trim).toList());
        }

        if (activeBoxes.containsKey("server_nbt_sync")) {
            String raw = activeBoxes.get("server_nbt_sync").getValue();
            MusicConfigManager.SERVER_SYNC_KEYS.clear();
            // Blank entries are skipped, so text such as "a,,b" stores two keys.
            for (String s : raw.split(",")) {
                if (!s.trim().isEmpty()) MusicConfigManager.SERVER_SYNC_KEYS.add(s.trim());
            }
        }

        if (activeBoxes.containsKey("mob_blacklist")) {
            String raw = activeBoxes.get("mob_blacklist").getValue();
            MusicConfigManager.uniMobBlacklist.clear();
            if (!raw.trim().isEmpty()) MusicConfigManager.uniMobBlacklist.addAll(Arrays.stream(raw.split(",")).map(String::trim).toList());
        }

        // This is parsed directly rather than through safeParseFloat; invalid text leaves the
        // previous width in place.
        if (activeBoxes.containsKey("min_hitbox_width")) {
            try {
                MusicConfigManager.uniMinHitboxWidth = Float.parseFloat(activeBoxes.get("min_hitbox_width").getValue().trim());
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Forgets the rows and the scroll position, so the next init seeds the rows again from the
     * config.
     */
    public void clearMemory() {
        activeUniParams.clear(); scrollOffset = 0; closeAllDropdowns();
    }

    /**
     * Adds each parameter whose config value differs from the default that resetUniParamToDefault
     * would set, so a reset parameter is not listed again. The order of these checks is the
     * initial display order.
     */
    private void populateActiveParams() {
        if (MusicConfigManager.uniFadeIn != 0.0f) activeUniParams.add("fade_in");
        if (MusicConfigManager.uniFadeOut != 0.0f) activeUniParams.add("fade_out");
        if (MusicConfigManager.uniPersistence != 0.0f) activeUniParams.add("persistence");
        // The reset value for the max is -1, so this row appears when the min is nonzero or any
        // max of 0 or more is set.
        if (MusicConfigManager.uniTimeBetween != 0.0f || MusicConfigManager.uniTimeBetweenMax >= 0.0f) activeUniParams.add("time_between_audio");
        if (MusicConfigManager.uniMufflingWhenPaused != 0.0f) activeUniParams.add("muffling_when_paused");
        if (MusicConfigManager.uniUnderwaterMuffling != 0.0f) activeUniParams.add("underwater_muffling");
        if (MusicConfigManager.uniGuiMuffling != 0.0f) activeUniParams.add("gui_muffling");
        // The current value is also stored as pending so the cycling button starts from it.
        if (!MusicConfigManager.uniJukeboxBehavior.equals("ignore")) { activeUniParams.add("jukebox_behavior"); activeDropdownValues.put("jukebox_behavior", MusicConfigManager.uniJukeboxBehavior); }
        if (MusicConfigManager.uniPauseVolumeMultiplier != 1.0f) activeUniParams.add("pause_volume_multiplier");
        if (MusicConfigManager.uniPlayWhenPaused) activeUniParams.add("play_when_paused");
        // The test is inverted because the default here is true.
        if (!MusicConfigManager.uniInterruptible) activeUniParams.add("interruptible");
        if (MusicConfigManager.uniHardInterrupt) activeUniParams.add("hard_interrupt");
        if (MusicConfigManager.uniRememberTrack) activeUniParams.add("remember_track");
        if (MusicConfigManager.uniResumeTime) activeUniParams.add("resume_from_timestamp");
        if (MusicConfigManager.uniSeamlessHandoff) activeUniParams.add("seamless_handoff");
        if (!MusicConfigManager.uniInterruptWhitelist.isEmpty()) activeUniParams.add("interrupt_whitelist");
        if (MusicConfigManager.uniCooldownGroupTime != 0.0f || MusicConfigManager.uniCooldownGroupTimeMax >= 0.0f) activeUniParams.add("cooldown_group_time");
        if (!MusicConfigManager.uniCooldownGroupEvents.isEmpty()) activeUniParams.add("cooldown_group_events");
        if (MusicConfigManager.uniGuiMufflingDelay != 0.0f) activeUniParams.add("gui_muffling_delay");
        if (!MusicConfigManager.uniGuiMufflingBlacklist.isEmpty()) activeUniParams.add("gui_muffling_blacklist");
        if (!MusicConfigManager.SERVER_SYNC_KEYS.isEmpty()) activeUniParams.add("server_nbt_sync");
        if (!MusicConfigManager.uniMobBlacklist.isEmpty()) activeUniParams.add("mob_blacklist");
        if (MusicConfigManager.uniMinHitboxWidth != 0.0f) activeUniParams.add("min_hitbox_width");
    }

    /**
     * Gives the text shown in a plain box or cycling button. List and boolean parameters, and
     * unknown names, get "".
     */
    private String getUniStringValue(String param) {
        if (param.equals("fade_in")) return String.valueOf(MusicConfigManager.uniFadeIn);
        if (param.equals("fade_out")) return String.valueOf(MusicConfigManager.uniFadeOut);
        if (param.equals("persistence")) return String.valueOf(MusicConfigManager.uniPersistence);
        if (param.equals("time_between_audio")) return MusicConfigManager.formatCooldownForGui(MusicConfigManager.uniTimeBetween, MusicConfigManager.uniTimeBetweenMax);
        if (param.equals("muffling_when_paused")) return String.valueOf(MusicConfigManager.uniMufflingWhenPaused);
        if (param.equals("underwater_muffling")) return String.valueOf(MusicConfigManager.uniUnderwaterMuffling);
        if (param.equals("gui_muffling")) return String.valueOf(MusicConfigManager.uniGuiMuffling);
        if (param.equals("jukebox_behavior")) return MusicConfigManager.uniJukeboxBehavior;
        if (param.equals("pause_volume_multiplier")) return String.valueOf(MusicConfigManager.uniPauseVolumeMultiplier);
        if (param.equals("cooldown_group_time")) return MusicConfigManager.formatCooldownForGui(MusicConfigManager.uniCooldownGroupTime, MusicConfigManager.uniCooldownGroupTimeMax);
        if (param.equals("gui_muffling_delay")) return String.valueOf(MusicConfigManager.uniGuiMufflingDelay);
        if (param.equals("min_hitbox_width")) return String.valueOf(MusicConfigManager.uniMinHitboxWidth);
        return "";
    }

    /**
     * Unknown names read as false, so toggling one calls setUniBoolean with true, which changes
     * nothing.
     */
    private boolean getUniBoolean(String param) {
        if (param.equals("play_when_paused")) return MusicConfigManager.uniPlayWhenPaused;
        if (param.equals("interruptible")) return MusicConfigManager.uniInterruptible;
        if (param.equals("hard_interrupt")) return MusicConfigManager.uniHardInterrupt;
        if (param.equals("remember_track")) return MusicConfigManager.uniRememberTrack;
        if (param.equals("resume_from_timestamp")) return MusicConfigManager.uniResumeTime;
        if (param.equals("seamless_handoff")) return MusicConfigManager.uniSeamlessHandoff;
        return false;
    }

    /**
     * Uses the same follow-the-old-value propagation to events as updateUniFloat, except
     * interruptible, which only sets the universal flag.
     */
    private void setUniBoolean(String param, boolean target) {
        if (param.equals("play_when_paused")) { boolean old = MusicConfigManager.uniPlayWhenPaused; MusicConfigManager.uniPlayWhenPaused = target; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.playWhenPaused == old) ev.playWhenPaused = target; }
        else if (param.equals("interruptible")) { MusicConfigManager.uniInterruptible = target; }
        else if (param.equals("hard_interrupt")) { boolean old = MusicConfigManager.uniHardInterrupt; MusicConfigManager.uniHardInterrupt = target; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.hardInterrupt == old) ev.hardInterrupt = target; }
        else if (param.equals("remember_track")) { boolean old = MusicConfigManager.uniRememberTrack; MusicConfigManager.uniRememberTrack = target; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.rememberTrack == old) ev.rememberTrack = target; }
        else if (param.equals("resume_from_timestamp")) { boolean old = MusicConfigManager.uniResumeTime; MusicConfigManager.uniResumeTime = target; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.resumeFromTimestamp == old) ev.resumeFromTimestamp = target; }
        else if (param.equals("seamless_handoff")) { boolean old = MusicConfigManager.uniSeamlessHandoff; MusicConfigManager.uniSeamlessHandoff = target; for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.seamlessHandoff == old) ev.seamlessHandoff = target; }
    }

    private void toggleUniBoolean(String param) {
        setUniBoolean(param, !getUniBoolean(param));
    }

    /**
     * Defaults are applied through the update methods, so events that were following the universal
     * value also return to the default. The pause multiplier resets to 1.0, interruptible to true
     * and the cooldown maxima to -1; the other settings go to zero, false, an empty list or
     * "ignore".
     */
    private void resetUniParamToDefault(String param) {
        if (param.equals("fade_in")) updateUniFloat(param, 0.0f);
        if (param.equals("fade_out")) updateUniFloat(param, 0.0f);
        if (param.equals("persistence")) updateUniFloat(param, 0.0f);
        if (param.equals("time_between_audio")) updateUniTimeBetween(0.0f, -1.0f);
        if (param.equals("muffling_when_paused")) updateUniFloat(param, 0.0f);
        if (param.equals("underwater_muffling")) updateUniFloat(param, 0.0f);
        if (param.equals("gui_muffling")) updateUniFloat(param, 0.0f);
        if (param.equals("jukebox_behavior")) updateUniString(param, "ignore");
        if (param.equals("pause_volume_multiplier")) updateUniFloat(param, 1.0f);
        if (param.equals("cooldown_group_time")) updateUniGroupTime(0.0f, -1.0f);
        if (param.equals("gui_muffling_delay")) updateUniFloat(param, 0.0f);

        if (param.equals("interrupt_whitelist")) MusicConfigManager.uniInterruptWhitelist.clear();
        if (param.equals("cooldown_group_events")) MusicConfigManager.uniCooldownGroupEvents.clear();
        if (param.equals("gui_muffling_blacklist")) MusicConfigManager.uniGuiMufflingBlacklist.clear();
        if (param.equals("server_nbt_sync")) {
            MusicConfigManager.SERVER_SYNC_KEYS.clear();
        }
        if (param.equals("mob_blacklist")) MusicConfigManager.uniMobBlacklist.clear();
        if (param.equals("min_hitbox_width")) MusicConfigManager.uniMinHitboxWidth = 0.0f;

        if (param.equals("play_when_paused")) setUniBoolean(param, false);
        if (param.equals("interruptible")) setUniBoolean(param, true);
        if (param.equals("hard_interrupt")) setUniBoolean(param, false);
        if (param.equals("remember_track")) setUniBoolean(param, false);
        if (param.equals("resume_from_timestamp")) setUniBoolean(param, false);
        if (param.equals("seamless_handoff")) setUniBoolean(param, false);
    }
}
