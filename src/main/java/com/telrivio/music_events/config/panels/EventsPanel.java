/*
 * Builds and drives an event editor: a searchable, sortable list of music events on the left, an
 * editor for the selected event's parameters and linked audio tracks on the right, and two modal
 * flows, one for creating an event and one for duplicating an event. init recreates the widgets
 * for the current mode from this object's state (selection, scroll offsets, active parameter list,
 * pending dropdown values) and from MusicConfigManager's loaded events and tracks. Actions that
 * change that state call the requestRebuild callback rather than editing widgets in place. Typed
 * values stay in the boxes held in activeBoxes until save passes them, with the parameter list and
 * dropdown choices, to EventDataHandler, so most actions call save before changing the selection
 * or rebuilding. init uses the columns and row limits set by updateLayout, render and the mouse
 * handlers read the filtered list that init computed, and the searchable dropdowns get each click
 * and scroll before the rest of the panel.
 */
package com.telrivio.music_events.config.panels;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.MusicParameterRegistry;
import com.telrivio.music_events.config.SearchableDropdownWidget;
import com.telrivio.music_events.util.AdvancementHelper;
import com.telrivio.music_events.util.BiomeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class EventsPanel {

    /**
     * Static, so it is shared by every panel instance; maps a parameter key to its display label,
     * for example "join_delay" to "JOIN DELAY:", built the first time render draws that parameter.
     */
    private static final java.util.Map<String, String> LABEL_CACHE = new java.util.HashMap<>();

    private final Font font;
    private int centerX;
    private int contentY;
    /**
     * Supplied by the owner and run after any change that needs the widgets recreated; this class
     * never rebuilds its own widgets directly.
     */
    private final Runnable requestRebuild;

    /**
     * When true, init builds only the create-event modal and returns before any list or editor
     * widgets are made.
     */
    public boolean isCreatingNewEvent = false;
    /**
     * Key into MusicConfigManager.LOADED_EVENTS; null, or a key no longer in the map, means the
     * right-hand editor is not built.
     */
    public String selectedEventName = null;

    /**
     * Index of the first event row shown; updateFilteredEvents clamps it whenever the filtered
     * list shrinks.
     */
    private int eventListScrollOffset = 0;
    /**
     * Index of the first parameter row shown; reset to 0 whenever a different event is picked from
     * the list.
     */
    private int rightPanelScrollOffset = 0;

    /**
     * Row limits for the two scrolling columns; these starting values are replaced by
     * updateLayout.
     */
    private int MAX_VISIBLE_EVENTS = 10;
    private int MAX_VISIBLE_PARAMS = 8;

    /**
     * Left edge of the event list column, also the reference point for its scrollbar and the info
     * text drawn to its left.
     */
    private int leftColX;

    /**
     * inputStartX is where every parameter input starts, and labels are right-aligned to
     * labelRightAlignX so they end just before the inputs.
     */
    private int inputStartX;
    private int labelRightAlignX;
    /**
     * Recomputes the row limits and column positions from the screen size. Example with centerX
     * 320: leftColX is max(110, 70) = 110, inputStartX is max(270, 368) = 368 and labelRightAlignX
     * is 360. With centerX 480 the columns move to 230 and 528.
     */
    public void updateLayout(int centerX, int contentY, int screenHeight) {
        this.centerX = centerX;
        this.contentY = contentY;

        // Worked example with screenHeight 400 and contentY 40: the list gets 400 - 148 - 60 = 192
        // px, which is 8 rows of 22 px. The parameter column gets 400 - 40 - 170 = 190 px, which
        // is 7 rows of 25 px. The 108 px offset is the height of the controls stacked above the
        // event list.
        int availableHeightList = screenHeight - (contentY + 108) - 60;
        int availableHeightParams = screenHeight - contentY - 60 - 110;

        // Only the list height is tested, and both limits fall back together. Example:
        // screenHeight 200 with contentY 40 gives 200 - 148 - 60 = -8, so the limits become 8 and
        // 10. Each computed limit is at least 3 rows.
        if (availableHeightList > 0) {
            MAX_VISIBLE_PARAMS = Math.max(3, availableHeightParams / 25);
            MAX_VISIBLE_EVENTS = Math.max(3, availableHeightList / 22);
        } else {
            MAX_VISIBLE_PARAMS = 8;
            MAX_VISIBLE_EVENTS = 10;
        }

        this.leftColX = Math.max(110, this.centerX - 250);

        // The max keeps inputs at least 160 px right of the list column, so the 130 px event
        // buttons and the right-aligned labels cannot overlap the inputs on narrow screens.
        this.inputStartX = Math.max(leftColX + 160, this.centerX + 48);
        this.labelRightAlignX = inputStartX - 8;
    }

    /**
     * Text boxes of the current rebuild, keyed by parameter name, plus "join_delay_chance",
     * "join_delay_min", "join_delay_max" and "linked_audios"; cleared at the start of each init.
     */
    private final Map<String, EditBox> activeBoxes = new HashMap<>();
    /**
     * Values picked in the value dropdown that are not yet written to the event; an entry here
     * overrides the stored value shown on the button.
     */
    private final Map<String, String> activeDropdownValues = new HashMap<>();
    /**
     * Parameters shown for the selected event, in row order; the add-parameter dropdown is given
     * this same list object as its in-use list.
     */
    private final List<String> activeEventParams = new ArrayList<>();

    private EditBox newEventNameBox;
    private String newEventType = "mobs";
    /**
     * Holds the typed event id across rebuilds, because init creates a new name box each time and
     * seeds it from this field.
     */
    private String newEventNameText = "";
    private boolean shouldFocusNewEventBox = false;

    /**
     * Records which dropdown-type parameter opened valueDropdown, so its callback knows which key
     * to store the choice under.
     */
    private String currentlyEditingValueParam = "";

    public boolean isDuplicatingEvent = false;
    /**
     * Event chosen as the copy source; while null no DUPLICATE button is created.
     */
    private String duplicateSourceEventId = null;
    private String duplicateSearchQuery = "";
    private int duplicateScrollOffset = 0;
    private int duplicateSortMode = 0;

    private SearchableDropdownWidget duplicateParamsDropdown;
    /**
     * Parameters picked for copying; performDuplicate resets every source parameter not in this
     * list to its default on the clone.
     */
    private List<String> duplicateParamsToCopy = new ArrayList<>();

    private EditBox duplicateNameBox;
    private String duplicateNameText = "";
    private boolean shouldFocusDuplicateNameBox = false;
    private boolean shouldFocusDuplicateSearchBox = false;
    public int duplicateEventStep = 0;

    /**
     * Search result for the duplicate modal, rebuilt by updateDuplicateFilteredEvents and read for
     * scrolling and for the modal's height.
     */
    private List<com.telrivio.music_events.audio.MusicEvent> cachedDuplicateFilteredEvents = new ArrayList<>();
    /**
     * Created on first use and then kept across rebuilds, only moved, so its text and cursor
     * survive each init.
     */
    private EditBox duplicateSearchBox = null;

    private final List<Object> hideableWidgets = new ArrayList<>();

    private SearchableDropdownWidget typeDropdown, addParamDropdown, valueDropdown, linkAudioDropdown, resourceDropdown, attackerDropdown, guiBlacklistDropdown, mobBlacklistDropdown, registerAudioDropdown, targetSlotsDropdown;
    private Button btnAddParamBtn, btnDeleteEventBtn, btnAddLinkBtn, btnRegisterAudioBtn, newEventTypeBtn, btnCreateEvent, btnCancelEvent;
    private Button btnDuplicateConfirmBtn = null;
    /**
     * Row limit of the duplicate list, set by handleDuplicateEvent and shared with
     * renderBackground, render and mouseScrolled.
     */
    private int cachedDuplicateMaxVis = 8;

    /**
     * Created once and kept, like duplicateSearchBox, so typing does not lose its text when the
     * responder forces a rebuild.
     */
    private EditBox searchBox;

    /**
     * Static, so the sort and the query survive a new panel instance. Sort modes: 0 name A-Z, 1
     * priority high to low, 2 unlinked events first, 3 most linked tracks first.
     */
    public static int savedSortMode = 0;
    public static String savedSearchQuery = "";

    private boolean shouldFocusSearchBox = false;

    /**
     * Filtered and sorted event list computed in init; render and mouseScrolled read it until the
     * next init.
     */
    private List<com.telrivio.music_events.audio.MusicEvent> cachedFilteredEvents = new ArrayList<>();

    /**
     * Creates all dropdowns once; their callbacks receive the chosen option and the mouse button,
     * where 0 is the left button and 1 the right button.
     */
    public EventsPanel(Font font, int centerX, int contentY, Runnable requestRebuild) {
        this.font = font;
        this.centerX = centerX;
        this.contentY = contentY;
        this.requestRebuild = requestRebuild;

        // Left-click adds a parameter to the copy list once; right-click removes it.
        this.duplicateParamsDropdown = new SearchableDropdownWidget(font, 140, 10, (selected, button) -> {
            if (button == 0 && !duplicateParamsToCopy.contains(selected)) {
                duplicateParamsToCopy.add(selected);
            } else if (button == 1) {
                duplicateParamsToCopy.remove(selected);
            }
        });
        this.duplicateParamsDropdown.multiSelectMode = true;
        this.duplicateParamsDropdown.nameMode = true;
        // This dropdown's search box doubles as the name field for the copy, read by render and
        // performDuplicate.
        this.duplicateParamsDropdown.searchBox.setHint(net.minecraft.network.chat.Component.literal("Duplicate Name"));

        // Saves pending edits first; only a left-click picks the type, then focus is set to return
        // to the name box after the rebuild.
        this.typeDropdown = new SearchableDropdownWidget(font, 140, 10, (selected, button) -> {
            save();
            if (button != 0) return;
            newEventType = selected;
            typeDropdown.close();
            shouldFocusNewEventBox = true;
            requestRebuild.run();
        });
        // Left-click adds a parameter row once. Right-click removes the row, drops any pending
        // dropdown value for it and resets the stored value on the selected event, so the removed
        // parameter keeps no override.
        this.addParamDropdown = new SearchableDropdownWidget(font, 140, 10, (selected, button) -> {
            save();
            if (button == 0) {
                if (!activeEventParams.contains(selected)) activeEventParams.add(selected);
            } else if (button == 1) {
                activeEventParams.remove(selected);
                activeDropdownValues.remove(selected);
                if (selectedEventName != null && MusicConfigManager.LOADED_EVENTS.containsKey(selectedEventName)) {
                    EventDataHandler.resetEventParamToDefault(MusicConfigManager.LOADED_EVENTS.get(selectedEventName), selected);
                }
            }
            requestRebuild.run();
        });
        // The choice is only stored as pending under currentlyEditingValueParam; it reaches the
        // event when save runs.
        this.valueDropdown = new SearchableDropdownWidget(font, 80, 10, (selected, button) -> {
            save();
            if (button != 0) return;
            activeDropdownValues.put(currentlyEditingValueParam, selected);
            valueDropdown.close();
            requestRebuild.run();
        });

        // Edits only the linked_audios box text. The text is split on commas, trimmed and empty
        // parts dropped before the change, then joined with ", ", so " a,, b " becomes "a, b".
        this.linkAudioDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("linked_audios");
            if(wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                if (!current.isEmpty()) list.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());

                if (button == 0) list.add(selected);
                else if (button == 1) list.remove(selected);

                wBox.setValue(String.join(", ", list));
            }
        });
        this.linkAudioDropdown.pausesBackgroundMusic = true;
        this.linkAudioDropdown.setHoverListener(hoveredTrackId -> {
            if (hoveredTrackId != null) {
                // Strips a trailing underscore and digits before previewing, for example
                // "battle_2" previews "battle".
                String baseName = hoveredTrackId.replaceAll("_\\d+$", "");
                AudioController.playHoverPreview(baseName);
            } else {
                AudioController.stopHoverPreview();
            }
        });

        this.registerAudioDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            // These two entries are placeholder rows, not file names.
            if (selected.equals("(No .ogg files found!)") || selected.equals("(No more options)")) return;
            String baseName = selected.trim();
            if (baseName.isEmpty() || selectedEventName == null) return;

            // Finds the first loaded track whose fileName matches the chosen file; null means the
            // file is not registered yet.
            AudioTrack track = null;
            for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                if (t.fileName.equals(baseName)) { track = t; break; }
            }

            if (button == 0) {
                if (track == null) {
                    // An unregistered file becomes a new track whose trackId and fileName are both
                    // the file's base name, with interrupt settings taken from
                    // MusicConfigManager's global values.
                    track = new AudioTrack(baseName, baseName, 1.0f, 100, 0, new ArrayList<>(), 0.0f, -1.0f, -1.0f, -1.0f, -1, -1.0f, -1.0f, 0, MusicConfigManager.uniInterruptible, 0, new ArrayList<>(MusicConfigManager.uniInterruptWhitelist));
                    MusicConfigManager.LOADED_TRACKS.add(track);
                }
                if (!track.targetEvents.contains(selectedEventName)) {
                    track.targetEvents.add(selectedEventName);
                }
            } else if (button == 1) {
                if (track != null) {
                    track.targetEvents.remove(selectedEventName);
                }
            }

            // Rebuilds the linked-audio box from the tracks themselves, so the box shows the new
            // link or unlink at once without a rebuild.
            EditBox wBox = activeBoxes.get("linked_audios");
            if (wBox != null) {
                List<String> linkedTracks = new ArrayList<>();
                for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                    if (t.targetEvents != null && t.targetEvents.contains(selectedEventName)) linkedTracks.add(t.trackId);
                }
                wBox.setValue(String.join(", ", linkedTracks));
            }
        });
        this.registerAudioDropdown.pausesBackgroundMusic = true;
        this.registerAudioDropdown.allowDuplicates = true;
        this.registerAudioDropdown.setHoverListener(hoveredTrackId -> {
            if (hoveredTrackId != null) AudioController.playHoverPreview(hoveredTrackId);
            else AudioController.stopHoverPreview();
        });

        // Adds or removes an entry in the resource_name box; "(Type manually)" and "(Search ...)"
        // rows are hints and are ignored.
        this.resourceDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("resource_name");
            if (wBox == null || selected.equals("(Type manually)") || selected.startsWith("(Search ")) return;

            String translated = selected.trim();

            // For statistic events each entry carries a "=value" threshold, so add and remove
            // match on the part before "=".
            boolean isStat = selectedEventName != null && MusicConfigManager.LOADED_EVENTS.containsKey(selectedEventName) && MusicConfigManager.LOADED_EVENTS.get(selectedEventName).triggerType.equals("statistic");

            // The shortcut labels offered for inventory events turn into slot-plus-regex patterns,
            // for example "(Head: Any Helmet)" becomes "slot:head|regex:.*_helmet".
            if (translated.equals("(Head: Any Helmet)")) translated = "slot:head|regex:.*_helmet";
            if (translated.equals("(Chest: Any Chestplate)")) translated = "slot:chest|regex:.*_chestplate";
            if (translated.equals("(Legs: Any Leggings)")) translated = "slot:legs|regex:.*_leggings";
            if (translated.equals("(Feet: Any Boots)")) translated = "slot:feet|regex:.*_boots";
            if (translated.equals("(Mainhand: Any Sword)")) translated = "slot:mainhand|regex:.*_sword";
            if (translated.equals("(Mainhand: Any Pickaxe)")) translated = "slot:mainhand|regex:.*_pickaxe";
            if (translated.equals("(Offhand: Any Shield)")) translated = "slot:offhand|regex:.*shield.*";

            String current = wBox.getValue().trim();
            List<String> list = new ArrayList<>();
            if (!current.isEmpty()) list.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());

            String finalTranslated = translated;
            // Example for a statistic: left-clicking "minecraft:custom:minecraft:deaths" when the
            // box holds "minecraft:custom:minecraft:deaths=5" removes that entry and appends
            // "minecraft:custom:minecraft:deaths=1". Other types add the entry only if absent.
            if (button == 0) {
                if (isStat) {
                    list.removeIf(s -> s.startsWith(finalTranslated + "=") || s.equals(finalTranslated));
                    list.add(finalTranslated + "=1");
                } else {
                    if (!list.contains(finalTranslated)) list.add(finalTranslated);
                }
            } else if (button == 1) {
                if (isStat) {
                    list.removeIf(s -> s.startsWith(finalTranslated + "=") || s.equals(finalTranslated));
                } else {
                    list.remove(finalTranslated);
                }
            }
            wBox.setValue(String.join(", ", list));
        });

        // Same comma-list edit for the target_slots box, with the option trimmed and added only
        // when not already present.
        this.targetSlotsDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("target_slots");
            if(wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                if (!current.isEmpty()) list.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());

                if (button == 0 && !list.contains(selected.trim())) list.add(selected.trim());
                else if (button == 1) list.remove(selected.trim());

                wBox.setValue(String.join(", ", list));
            }
        });

        // Same comma-list edit for the attacker_name box; "(Type manually)" is a prompt row, not a
        // value.
        this.attackerDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("attacker_name");
            if (wBox == null || selected.equals("(Type manually)")) return;
            String current = wBox.getValue().trim();
            List<String> list = new ArrayList<>();
            if (!current.isEmpty()) list.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
            if (button == 0) list.add(selected.trim());
            else if (button == 1) list.remove(selected.trim());
            wBox.setValue(String.join(", ", list));
        });

        // Same comma-list edit for the gui_muffling_blacklist box.
        this.guiBlacklistDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("gui_muffling_blacklist");
            if (wBox == null || selected.equals("(Type manually)")) return;
            String current = wBox.getValue().trim();
            List<String> list = new ArrayList<>();
            if (!current.isEmpty()) list.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
            if (button == 0) list.add(selected.trim());
            else if (button == 1) list.remove(selected.trim());
            wBox.setValue(String.join(", ", list));
        });

        // Same comma-list edit for the mob_blacklist box.
        this.mobBlacklistDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("mob_blacklist");
            if (wBox == null || selected.equals("(Type manually)")) return;
            String current = wBox.getValue().trim();
            List<String> list = new ArrayList<>();
            if (!current.isEmpty()) list.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
            if (button == 0) list.add(selected.trim());
            else if (button == 1) list.remove(selected.trim());
            wBox.setValue(String.join(", ", list));
        });
        this.mobBlacklistDropdown.multiSelectMode = true;
    }

    /**
     * Counts loaded tracks whose targetEvents list contains the event name, scanning every track
     * on each call.
     */
    private int getLinkedAudioCount(String eventName) {
        int count = 0;
        for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
            if (t.targetEvents != null && t.targetEvents.contains(eventName)) count++;
        }
        return count;
    }
    /**
     * Filters loaded events by the saved query, sorts them by the saved mode and clamps the list
     * scroll offset.
     */
    private void updateFilteredEvents() {
        String query = savedSearchQuery.toLowerCase();

        // An event matches on its name or on its type wrapped in brackets, so the query "[bio"
        // matches any event of type "biomes".
        this.cachedFilteredEvents = MusicConfigManager.LOADED_EVENTS.values().stream()
                .filter(ev -> ev.eventName.toLowerCase().contains(query) || ("[" + ev.triggerType.toLowerCase() + "]").contains(query))
                .collect(java.util.stream.Collectors.toList());

        // Link counts are computed once per event here, so the comparators below do not rescan the
        // track list on every comparison.
        java.util.Map<String, Integer> audioCounts = new java.util.HashMap<>();
        for (MusicEvent ev : cachedFilteredEvents) {
            audioCounts.put(ev.eventName, getLinkedAudioCount(ev.eventName));
        }

        // Mode 0 sorts by name ignoring case.
        if (savedSortMode == 0) {
            cachedFilteredEvents.sort((e1, e2) -> String.CASE_INSENSITIVE_ORDER.compare(e1.eventName, e2.eventName));
        } else if (savedSortMode == 1) {
            // Mode 1 puts the highest priority first.
            cachedFilteredEvents.sort((e1, e2) -> Integer.compare(e2.priority, e1.priority));
        } else if (savedSortMode == 2) {
            // Mode 2 puts events with no linked tracks first, then orders each group by name.
            cachedFilteredEvents.sort((e1, e2) -> {
                boolean u1 = audioCounts.get(e1.eventName) == 0;
                boolean u2 = audioCounts.get(e2.eventName) == 0;
                if (u1 && !u2) return -1;
                if (!u1 && u2) return 1;
                return String.CASE_INSENSITIVE_ORDER.compare(e1.eventName, e2.eventName);
            });
        } else if (savedSortMode == 3) {
            // Mode 3 puts events with more linked tracks first, breaking ties by name.
            cachedFilteredEvents.sort((e1, e2) -> {
                int s1 = audioCounts.get(e1.eventName);
                int s2 = audioCounts.get(e2.eventName);
                if (s1 != s2) return Integer.compare(s2, s1);
                return String.CASE_INSENSITIVE_ORDER.compare(e1.eventName, e2.eventName);
            });
        }

        // Example: with 15 matches and 8 visible rows the largest offset is 7, so an offset of 10
        // left from a longer list drops to 7.
        int maxOffset = Math.max(0, cachedFilteredEvents.size() - MAX_VISIBLE_EVENTS);
        if (eventListScrollOffset > maxOffset) {
            eventListScrollOffset = maxOffset;
        }
    }

    /**
     * Creates this panel's widgets and passes each to addWidgetCallback, choosing the create
     * modal, the duplicate modal or the main list and editor from the mode flags.
     */
    public void init(Consumer<Object> addWidgetCallback) {
        // Old boxes are dropped so activeBoxes only ever holds boxes of this rebuild.
        activeBoxes.clear();
        hideableWidgets.clear();

        if (isCreatingNewEvent) {
            newEventNameBox = new EditBox(font, centerX - 70, contentY + 20, 140, 20, Component.literal("Event ID"));
            newEventNameBox.setMaxLength(50);
            newEventNameBox.setValue(newEventNameText);
            // Copies each keystroke into newEventNameText so the typed id survives the next
            // rebuild.
            newEventNameBox.setResponder(s -> newEventNameText = s);
            addWidgetCallback.accept(newEventNameBox);
            hideableWidgets.add(newEventNameBox);

            // Opens the type list just below this button, with no entries marked as in use.
            newEventTypeBtn = Button.builder(Component.literal("Type: " + newEventType), b -> typeDropdown.open("TYPE", centerX - 70, contentY + 70, java.util.Arrays.asList(MusicParameterRegistry.TRIGGER_TYPES), new ArrayList<>()))
                    .bounds(centerX - 70, contentY + 50, 140, 20).build();
            // Types with a server warning get a tooltip on the type button.
            String newTypWarn = MusicParameterRegistry.getServerWarningForTriggerType(newEventType);
            if (newTypWarn != null) newEventTypeBtn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal("⚠ " + newTypWarn)));
            addWidgetCallback.accept(newEventTypeBtn);
            hideableWidgets.add(newEventTypeBtn);

            // Spaces become underscores, so "Boss Fight" creates "Boss_Fight". An empty or already
            // used id creates nothing, but the modal still closes.
            btnCreateEvent = Button.builder(Component.literal("§aCreate"), b -> {
                String cleanName = newEventNameBox.getValue().trim().replace(" ", "_");
                if (!cleanName.isEmpty() && !MusicConfigManager.LOADED_EVENTS.containsKey(cleanName)) {
                    MusicEvent newEv = MusicEvent.createDefault(cleanName, newEventType);
                    EventDataHandler.wipeToHiddenDefaults(newEv);
                    MusicConfigManager.LOADED_EVENTS.put(cleanName, newEv);
                    selectedEventName = cleanName;
                    // Fills the shared parameter list from the new event so the editor shows its
                    // rows after the rebuild.
                    EventDataHandler.populateActiveParams(newEv, activeEventParams, activeDropdownValues);
                }
                isCreatingNewEvent = false;
                closeAllDropdowns();
                requestRebuild.run();
            }).bounds(centerX - 70, contentY + 80, 65, 20).build();
            addWidgetCallback.accept(btnCreateEvent);
            hideableWidgets.add(btnCreateEvent);

            btnCancelEvent = Button.builder(Component.literal("§cCancel"), b -> {
                isCreatingNewEvent = false;
                closeAllDropdowns();
                requestRebuild.run();
            }).bounds(centerX + 5, contentY + 80, 65, 20).build();
            addWidgetCallback.accept(btnCancelEvent);
            hideableWidgets.add(btnCancelEvent);

            // In this mode only the type dropdown's search box is registered as a widget.
            addWidgetCallback.accept(typeDropdown.searchBox);
            return;
        }

        if (isDuplicatingEvent) {
            handleDuplicateEvent(addWidgetCallback);
            addWidgetCallback.accept(duplicateParamsDropdown.searchBox);
            return;
        }

        // The controls above the list take 25 + 25 + 20 + 18 + 20 = 108 px, which is why render
        // starts the list and its info text at contentY + 108.
        int listY = contentY;

        // Saves, clears the previous id text and asks for focus on the name box after the modal is
        // built.
        Button btnCreateNew = Button.builder(Component.literal("§a[+] Create New Event"), b -> {
            save();
            isCreatingNewEvent = true;
            shouldFocusNewEventBox = true;
            newEventNameText = "";
            closeAllDropdowns();
            requestRebuild.run();
        }).bounds(leftColX, listY, 130, 20).build();
        addWidgetCallback.accept(btnCreateNew);
        listY += 25;

        // Saves, then resets the duplicate flow to step 1 with an empty search, an empty copy name
        // and no source picked.
        Button btnDuplicate = Button.builder(Component.literal("§e[+] Duplicate event"), b -> {
            save();
            isDuplicatingEvent = true;
            duplicateEventStep = 1;
            duplicateSearchQuery = "";
            duplicateNameText = "";
            duplicateSourceEventId = null;
            if (duplicateSearchBox != null) duplicateSearchBox.setValue("");
            duplicateParamsDropdown.searchBox.setValue("");
            shouldFocusDuplicateSearchBox = true;
            closeAllDropdowns();
            requestRebuild.run();
        }).bounds(leftColX, listY, 130, 20).build();
        addWidgetCallback.accept(btnDuplicate);
        listY += 25;

        // First call creates the box from the static query; later calls only move it. Its
        // responder resets the scroll, keeps focus and rebuilds, so the list filters as the user
        // types.
        if (searchBox == null) {
            searchBox = new EditBox(font, leftColX, listY, 130, 16, Component.literal("Search..."));
            searchBox.setMaxLength(50);
            searchBox.setValue(savedSearchQuery);
            searchBox.setResponder(s -> { savedSearchQuery = s; eventListScrollOffset = 0; shouldFocusSearchBox = true; requestRebuild.run(); });
        } else {
            searchBox.setX(leftColX);
            searchBox.setY(listY);
        }
        addWidgetCallback.accept(searchBox);
        hideableWidgets.add(searchBox);
        listY += 20;

        // The button for the current sort mode is disabled, which marks it as selected.
        Button btnSortAZ = Button.builder(Component.literal("A-Z"), b -> { savedSortMode = 0; requestRebuild.run(); }).bounds(leftColX, listY, 63, 16).build();
        btnSortAZ.active = savedSortMode != 0; addWidgetCallback.accept(btnSortAZ); hideableWidgets.add(btnSortAZ);

        Button btnSortPri = Button.builder(Component.literal("Priority"), b -> { savedSortMode = 1; requestRebuild.run(); }).bounds(leftColX + 67, listY, 63, 16).build();
        btnSortPri.active = savedSortMode != 1; addWidgetCallback.accept(btnSortPri); hideableWidgets.add(btnSortPri);

        listY += 18;

        Button btnSortUnlinked = Button.builder(Component.literal("Unlinked"), b -> { savedSortMode = 2; requestRebuild.run(); }).bounds(leftColX, listY, 63, 16).build();
        btnSortUnlinked.active = savedSortMode != 2; addWidgetCallback.accept(btnSortUnlinked); hideableWidgets.add(btnSortUnlinked);

        Button btnSortSize = Button.builder(Component.literal("Size"), b -> { savedSortMode = 3; requestRebuild.run(); }).bounds(leftColX + 67, listY, 63, 16).build();
        btnSortSize.active = savedSortMode != 3; addWidgetCallback.accept(btnSortSize); hideableWidgets.add(btnSortSize);

        listY += 20;

        updateFilteredEvents();

        // Builds at most MAX_VISIBLE_EVENTS buttons from the scroll offset; with 12 events, offset
        // 4 and a limit of 10 it builds 8.
        for (int i = 0; i < Math.min(MAX_VISIBLE_EVENTS, cachedFilteredEvents.size() - eventListScrollOffset); i++) {
            final MusicEvent event = cachedFilteredEvents.get(i + eventListScrollOffset);
            String evName = event.eventName;

            // Saves before switching, so the previous event's boxes are written before
            // populateActiveParams refills the shared lists for the new one.
            Button btn = Button.builder(Component.literal("[" + event.triggerType.toUpperCase() + "] " + evName), b -> {
                save();
                selectedEventName = evName;
                rightPanelScrollOffset = 0;
                EventDataHandler.populateActiveParams(event, activeEventParams, activeDropdownValues);
                requestRebuild.run();
            }).bounds(leftColX, listY, 130, 20).build();

            String typeWarn = MusicParameterRegistry.getServerWarningForTriggerType(event.triggerType);
            if (typeWarn != null) btn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal("⚠ " + typeWarn)));

            // The selected event's button is disabled to show it is the one being edited.
            if (evName.equals(selectedEventName)) btn.active = false;
            addWidgetCallback.accept(btn);
            listY += 22;
        }

        // A selection whose event has been removed from the map leaves the right column empty.
        if (selectedEventName != null && MusicConfigManager.LOADED_EVENTS.containsKey(selectedEventName)) {
            MusicEvent selected = MusicConfigManager.LOADED_EVENTS.get(selectedEventName);

            int rowY = contentY;
            for (int i = 0; i < activeEventParams.size(); i++) {
                String param = activeEventParams.get(i);
                // Every parameter gets widgets, but rows outside the scroll window are placed at y
                // -9999 and made invisible and inactive, so activeBoxes still holds a box for each
                // parameter when save runs.
                boolean isVisible = (i >= rightPanelScrollOffset && i < rightPanelScrollOffset + MAX_VISIBLE_PARAMS);
                int currentY = isVisible ? rowY : -9999;
                // Parameters the registry marks as wide get a 155 px box, others 80 px.
                int boxWidth = MusicParameterRegistry.isWideBoxParam(param) ? 155 : 80;

                if (MusicParameterRegistry.isEventBoolean(param)) {
                    // Toggles the value on the event at once and relabels the button, with no
                    // rebuild needed.
                    Button btn = Button.builder(Component.literal(EventDataHandler.getEventBoolean(selected, param) ? "§aTrue" : "§cFalse"), b -> {
                        EventDataHandler.toggleEventBoolean(selected, param);
                        b.setMessage(Component.literal(EventDataHandler.getEventBoolean(selected, param) ? "§aTrue" : "§cFalse"));
                    }).bounds(inputStartX, currentY, 80, 20).build();
                    btn.visible = isVisible; btn.active = isVisible;
                    addWidgetCallback.accept(btn); hideableWidgets.add(btn);

                    // Saves first so edits in other boxes are kept, then drops the row and resets
                    // the value on the event before rebuilding.
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 85, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);

                } else if (MusicParameterRegistry.isDropdownParam(param)) {
                    // A pending choice from the value dropdown takes precedence over the value
                    // stored on the event.
                    String val = activeDropdownValues.getOrDefault(param, EventDataHandler.getEventStringValue(selected, param));
                    Button btn = Button.builder(Component.literal(val), b -> {
                        currentlyEditingValueParam = param;
                        // Opens the options for this parameter just under its row, remembering
                        // which parameter is being edited.
                        valueDropdown.open("VALUE_" + param, inputStartX, currentY + 20, MusicParameterRegistry.getOptionsForParam(param), new ArrayList<>());
                    }).bounds(inputStartX, currentY, 80, 20).build();
                    btn.visible = isVisible; btn.active = isVisible;
                    addWidgetCallback.accept(btn); hideableWidgets.add(btn);

                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 85, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);

                } else if (param.equals("resource_name")) {
                    // Shows the event's resources as one comma-separated list.
                    EditBox box = new EditBox(font, inputStartX, currentY, 155, 20, Component.literal(""));
                    box.setMaxLength(2000);
                    box.setValue(String.join(", ", selected.triggerResources));
                    box.visible = isVisible; box.active = isVisible;
                    activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);

                    // Builds the option list for the resource picker from the event's trigger
                    // type, then opens it with the box's current entries marked as in use.
                    Button btnAddToList = Button.builder(Component.literal("§a+"), b -> {
                        List<String> options = new ArrayList<>();
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        boolean inGame = mc.level != null;

                        // Inventory events get slot shortcut labels, and pvp and mobs events get
                        // name, player and team prefixes plus a boss regex.
                        if (selected.triggerType.equals("inventory")) {
                            options.addAll(java.util.Arrays.asList("(Head: Any Helmet)", "(Chest: Any Chestplate)", "(Legs: Any Leggings)", "(Feet: Any Boots)", "(Mainhand: Any Sword)", "(Mainhand: Any Pickaxe)", "(Offhand: Any Shield)"));
                        }
                        if (selected.triggerType.equals("pvp") || selected.triggerType.equals("mobs")) {
                            options.addAll(java.util.Arrays.asList("name:", "player:", "team:", "regex:.*boss.*"));
                        }

                        // Types other than mobs, riding and kill take type-specific options here;
                        // those three get entity types in the else branch.
                        if (!selected.triggerType.equals("mobs") && !selected.triggerType.equals("riding") && !selected.triggerType.equals("kill")) {
                            if (selected.triggerType.equals("effect")) BuiltInRegistries.MOB_EFFECT.keySet().forEach(rl -> options.add(rl.toString()));
                            else if (selected.triggerType.equals("inventory")) {
                                options.add("slot:any|"); options.add("slot:equipped|"); options.add("slot:mainhand|"); options.add("slot:offhand|"); options.add("slot:head|"); options.add("slot:chest|"); options.add("slot:legs|"); options.add("slot:feet|");
                                BuiltInRegistries.ITEM.keySet().forEach(rl -> options.add(rl.toString()));
                            }
                            else if (selected.triggerType.equals("biomes")) options.addAll(BiomeHelper.getAllBiomeOptions());
                            else if (selected.triggerType.equals("structure")) {
                                // Structure ids and tags can be read only from an integrated
                                // server's registries; any exception leaves the list empty so the
                                // fixed list below is used.
                                if (inGame && mc.getSingleplayerServer() != null) {
                                    try {
                                        mc.getSingleplayerServer().registryAccess().registry(net.minecraft.core.registries.Registries.STRUCTURE).ifPresent(reg -> {
                                            reg.keySet().forEach(rl -> options.add(rl.toString()));
                                            reg.getTags().forEach(pair -> options.add("#" + pair.getFirst().location().toString()));
                                        });
                                    } catch (Exception ignored) {}
                                }
                                if(options.isEmpty()) options.addAll(java.util.Arrays.asList("minecraft:mansion", "minecraft:monument", "minecraft:fortress", "minecraft:stronghold", "minecraft:ancient_city", "minecraft:bastion_remnant", "minecraft:desert_pyramid", "minecraft:end_city", "minecraft:igloo", "minecraft:jungle_pyramid", "minecraft:ocean_ruin", "minecraft:pillager_outpost", "minecraft:ruined_portal", "minecraft:shipwreck", "minecraft:swamp_hut", "minecraft:trail_ruins", "minecraft:village_plains"));
                            }
                            else if (selected.triggerType.equals("dimensions")) {
                                // Dimension ids come from the client connection while in game,
                                // with the three vanilla dimensions as the fallback.
                                if (inGame && mc.player != null) {
                                    mc.player.connection.levels().forEach(rl -> options.add(rl.location().toString()));
                                }
                                if(options.isEmpty()) options.addAll(java.util.Arrays.asList("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
                            }
                            else if (selected.triggerType.equals("advancement")) options.addAll(AdvancementHelper.getAllAdvancementIds());
                            else if (selected.triggerType.equals("gui")) options.addAll(java.util.Arrays.asList("InventoryScreen", "ChatScreen", "PauseScreen", "TitleScreen", "DeathScreen", "SignEditScreen", "EnchantmentScreen", "AnvilScreen", "BrewingStandScreen", "CraftingScreen", "HopperScreen", "FurnaceScreen"));
                            else if (selected.triggerType.equals("weather")) options.addAll(java.util.Arrays.asList("clear", "rain", "thunder"));
                            else if (selected.triggerType.equals("time")) options.addAll(java.util.Arrays.asList("day", "night", "sunrise", "sunset"));
                            else if (selected.triggerType.equals("gamemode")) options.addAll(java.util.Arrays.asList("survival", "creative", "adventure", "spectator"));
                            else if (selected.triggerType.equals("difficulty")) options.addAll(java.util.Arrays.asList("peaceful", "easy", "normal", "hard"));
                            else if (selected.triggerType.equals("pvp")) {
                                // Online player names and scoreboard team names are added as
                                // "player:" and "team:" entries.
                                if (inGame && mc.player != null) {
                                    mc.player.connection.getOnlinePlayers().forEach(p -> options.add("player:" + p.getProfile().getName()));
                                    if (mc.level.getScoreboard() != null) {
                                        mc.level.getScoreboard().getPlayerTeams().forEach(t -> options.add("team:" + t.getName()));
                                    }
                                }
                            }
                            else if (selected.triggerType.equals("statistic")) {
                                if (inGame && mc.level != null) {
                                    List<String> customStats = new ArrayList<>();
                                    List<String> otherStats = new ArrayList<>();
                                    BuiltInRegistries.STAT_TYPE.keySet().forEach(typeLoc -> {
                                        net.minecraft.stats.StatType<?> type = BuiltInRegistries.STAT_TYPE.get(typeLoc);
                                        if (type != null) {
                                            type.getRegistry().keySet().forEach(objLoc -> {
                                                // Each stat key is the stat type id and the object
                                                // id joined by a colon, for example
                                                // "minecraft:custom:minecraft:deaths".
                                                String stat = typeLoc.toString() + ":" + objLoc.toString();
                                                if (typeLoc.toString().equals("minecraft:custom")) {
                                                    customStats.add(stat);
                                                } else {
                                                    otherStats.add(stat);
                                                }
                                            });
                                        }
                                    });
                                    // These rows are search hints; the resource callback ignores
                                    // anything starting with "(Search ".
                                    options.add("(Search custom: for general stats)");
                                    options.add("(Search mined: for block mining)");
                                    options.add("(Search broken: for breaking items)");
                                    options.add("(Search crafted: for crafting tools)");
                                    options.add("(Search used: for using items)");
                                    options.add("(Search picked_up: for collecting items)");
                                    options.add("(Search dropped: for dropping items)");
                                    options.add("(Search killed: for killing mobs)");
                                    options.add("(Search killed_by: for deaths by mobs)");

                                    // Custom stats come first and each group is sorted
                                    // alphabetically.
                                    Collections.sort(customStats);
                                    Collections.sort(otherStats);

                                    options.addAll(customStats);
                                    options.addAll(otherStats);
                                }
                                // Outside a world no stats can be listed, so a short set of common
                                // custom stats is offered.
                                if (options.isEmpty()) {
                                    options.addAll(java.util.Arrays.asList("minecraft:custom:minecraft:play_time", "minecraft:custom:minecraft:deaths", "minecraft:custom:minecraft:damage_taken", "minecraft:custom:minecraft:damage_dealt", "minecraft:custom:minecraft:mob_kills", "minecraft:custom:minecraft:player_kills"));
                                }
                            }
                        }
                        else {
                            // Mobs and kill events also get a name prefix and mob category entries
                            // before the entity type ids.
                            if (selected.triggerType.equals("mobs") || selected.triggerType.equals("kill")) options.addAll(java.util.Arrays.asList("name:", "category:undead", "category:arthropod", "category:water", "category:illager", "category:monster", "category:creature", "category:ambient", "category:water_creature", "category:water_ambient", "category:misc"));
                            BuiltInRegistries.ENTITY_TYPE.keySet().forEach(rl -> options.add(rl.toString()));
                        }

                        // An empty list gets a single "(Type manually)" row, which the callback
                        // ignores.
                        if(options.isEmpty()) options.add("(Type manually)");

                        // Entries already in the box are marked as used; for statistics the
                        // "=value" part is cut off, so "minecraft:custom:minecraft:deaths=3" marks
                        // "minecraft:custom:minecraft:deaths".
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get("resource_name");
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) {
                                activelyUsedTags.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(s -> {
                                    if (selected.triggerType.equals("statistic")) {
                                        int idx = s.indexOf('=');
                                        if (idx != -1) return s.substring(0, idx);
                                    }
                                    return s;
                                }).toList());
                            }
                        }

                        resourceDropdown.open("RESOURCE", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    }).bounds(inputStartX + 160, currentY, 20, 20).build();
                    btnAddToList.visible = isVisible; btnAddToList.active = isVisible;
                    addWidgetCallback.accept(btnAddToList); hideableWidgets.add(btnAddToList);

                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 185, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);

                } else if (param.equals("target_slots")) {
                    EditBox box = new EditBox(font, inputStartX, currentY, 155, 20, Component.literal(""));
                    box.setMaxLength(2000);
                    // A null slot list is shown as "any".
                    box.setValue(selected.targetSlots != null ? String.join(", ", selected.targetSlots) : "any");
                    box.visible = isVisible; box.active = isVisible;
                    activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    Button btnAddToList = Button.builder(Component.literal("§a+"), b -> {
                        // Options come from the registry's list for target_slots, copied so adding
                        // to it cannot change the registry's list.
                        List<String> options = new ArrayList<>(MusicParameterRegistry.getOptionsForParam(param));
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get(param);
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) activelyUsedTags.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                        }
                        targetSlotsDropdown.open("TARGET_SLOTS", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    }).bounds(inputStartX + 160, currentY, 20, 20).build();
                    btnAddToList.visible = isVisible; btnAddToList.active = isVisible;
                    addWidgetCallback.accept(btnAddToList); hideableWidgets.add(btnAddToList);
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 185, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);

                } else if (param.equals("attacker_name")) {
                    EditBox box = new EditBox(font, inputStartX, currentY, 155, 20, Component.literal(""));
                    box.setMaxLength(2000);
                    box.setValue(String.join(", ", selected.attackerNames));
                    box.visible = isVisible; box.active = isVisible;
                    activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    Button btnAddToList = Button.builder(Component.literal("§a+"), b -> {
                        // Offers the player entity, mob categories and every entity type id, plus
                        // a manual-entry prompt row.
                        List<String> options = new ArrayList<>(); options.add("minecraft:player");
                        options.addAll(java.util.Arrays.asList("category:undead", "category:arthropod", "category:water", "category:illager", "category:monster", "category:creature", "category:ambient", "category:water_creature", "category:water_ambient", "category:misc"));
                        BuiltInRegistries.ENTITY_TYPE.keySet().forEach(rl -> options.add(rl.toString())); options.add("(Type manually)");
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get("attacker_name");
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) activelyUsedTags.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                        }
                        attackerDropdown.open("ATTACKER", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    }).bounds(inputStartX + 160, currentY, 20, 20).build();
                    btnAddToList.visible = isVisible; btnAddToList.active = isVisible;
                    addWidgetCallback.accept(btnAddToList); hideableWidgets.add(btnAddToList);
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 185, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);

                } else if (param.equals("gui_muffling_blacklist")) {
                    EditBox box = new EditBox(font, inputStartX, currentY, 155, 20, Component.literal(""));
                    box.setMaxLength(2000);
                    box.setValue(selected.guiMufflingBlacklist != null ? String.join(", ", selected.guiMufflingBlacklist) : "");
                    box.visible = isVisible; box.active = isVisible;
                    activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    Button btnAddToList = Button.builder(Component.literal("§a+"), b -> {
                        // Offers a fixed set of screen class names plus a manual-entry prompt row.
                        List<String> options = new ArrayList<>(java.util.Arrays.asList("InventoryScreen", "ChatScreen", "PauseScreen", "TitleScreen", "DeathScreen", "SignEditScreen", "EnchantmentScreen", "AnvilScreen", "BrewingStandScreen", "CraftingScreen", "HopperScreen", "FurnaceScreen"));
                        options.add("(Type manually)");
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get("gui_muffling_blacklist");
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) activelyUsedTags.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                        }
                        guiBlacklistDropdown.open("GUI_BLACKLIST", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    }).bounds(inputStartX + 160, currentY, 20, 20).build();
                    btnAddToList.visible = isVisible; btnAddToList.active = isVisible;
                    addWidgetCallback.accept(btnAddToList); hideableWidgets.add(btnAddToList);
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 185, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);

                } else if (param.equals("mob_blacklist")) {
                    EditBox box = new EditBox(font, inputStartX, currentY, 155, 20, Component.literal(""));
                    box.setMaxLength(2000);
                    box.setValue(selected.mobBlacklist != null ? String.join(", ", selected.mobBlacklist) : "");
                    box.visible = isVisible; box.active = isVisible;
                    activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    Button btnAddToList = Button.builder(Component.literal("§a+"), b -> {
                        // Offers mob categories and every entity type id plus a manual-entry
                        // prompt row.
                        List<String> options = new ArrayList<>(java.util.Arrays.asList("category:undead", "category:arthropod", "category:water", "category:illager", "category:monster", "category:creature", "category:ambient", "category:water_creature", "category:water_ambient", "category:misc"));
                        BuiltInRegistries.ENTITY_TYPE.keySet().forEach(rl -> options.add(rl.toString()));
                        options.add("(Type manually)");
                        List<String> activelyUsedTags = new ArrayList<>();
                        EditBox wBox = activeBoxes.get("mob_blacklist");
                        if (wBox != null) {
                            String current = wBox.getValue().trim();
                            if (!current.isEmpty()) activelyUsedTags.addAll(java.util.Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                        }
                        mobBlacklistDropdown.open("MOB_BLACKLIST", inputStartX, currentY + 20, options, activelyUsedTags, true);
                    }).bounds(inputStartX + 160, currentY, 20, 20).build();
                    btnAddToList.visible = isVisible; btnAddToList.active = isVisible;
                    addWidgetCallback.accept(btnAddToList); hideableWidgets.add(btnAddToList);
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 185, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else if (param.equals("join_delay")) {
                    // join_delay uses three boxes with their own keys instead of one box under
                    // "join_delay": a 38 px chance box, then min and max boxes.
                    EditBox chanceBox = new EditBox(font, inputStartX, currentY, 38, 20, Component.literal(""));
                    chanceBox.setMaxLength(6); chanceBox.setValue(String.valueOf(selected.joinDelayChance));
                    chanceBox.visible = isVisible; chanceBox.active = isVisible;
                    activeBoxes.put("join_delay_chance", chanceBox); addWidgetCallback.accept(chanceBox); hideableWidgets.add(chanceBox);

                    EditBox minBox = new EditBox(font, inputStartX + 43, currentY, 50, 20, Component.literal(""));
                    // Min and max are shown in the minutes-and-seconds form produced by
                    // MusicConfigManager.secondsToMmSs.
                    minBox.setMaxLength(10); minBox.setValue(MusicConfigManager.secondsToMmSs(selected.joinDelayMin));
                    minBox.visible = isVisible; minBox.active = isVisible;
                    activeBoxes.put("join_delay_min", minBox); addWidgetCallback.accept(minBox); hideableWidgets.add(minBox);

                    EditBox maxBox = new EditBox(font, inputStartX + 98, currentY, 50, 20, Component.literal(""));
                    maxBox.setMaxLength(10); maxBox.setValue(MusicConfigManager.secondsToMmSs(selected.joinDelayMax));
                    maxBox.visible = isVisible; maxBox.active = isVisible;
                    activeBoxes.put("join_delay_max", maxBox); addWidgetCallback.accept(maxBox); hideableWidgets.add(maxBox);

                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + 148 + 5, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else {
                    // Any other parameter is a single text box holding the event's value as a
                    // string.
                    EditBox box = new EditBox(font, inputStartX, currentY, boxWidth, 20, Component.literal(""));
                    box.setMaxLength(2000);
                    box.setValue(EventDataHandler.getEventStringValue(selected, param));
                    box.visible = isVisible; box.active = isVisible;
                    activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);

                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> {
                        save(); activeEventParams.remove(param); EventDataHandler.resetEventParamToDefault(selected, param);
                        closeAllDropdowns(); requestRebuild.run();
                    }).bounds(inputStartX + boxWidth + 5, currentY, 20, 20).build();
                    xBtn.visible = isVisible; xBtn.active = isVisible;
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                }
                // Only visible rows advance the row position, so the first visible row starts at
                // contentY whatever the scroll offset.
                if (isVisible) rowY += 25;
            }

            // The linked-audio row sits below the visible parameter rows; with 10 parameters and 7
            // visible it is at contentY + 175 + 5. render uses the same formula for its label.
            int linkY = contentY + (Math.min(activeEventParams.size(), MAX_VISIBLE_PARAMS) * 25) + 5;
            EditBox linkBox = new EditBox(font, inputStartX, linkY, 155, 20, Component.literal(""));
            linkBox.setMaxLength(2000);
            List<String> linkedTracks = new ArrayList<>();
            // Lists the id of every track that targets the selected event.
            for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) if (t.targetEvents != null && t.targetEvents.contains(selectedEventName)) linkedTracks.add(t.trackId);
            linkBox.setValue(String.join(", ", linkedTracks));
            activeBoxes.put("linked_audios", linkBox); addWidgetCallback.accept(linkBox); hideableWidgets.add(linkBox);

            // Offers every loaded track id, marks those in the box as used, and passes each
            // track's target events so the dropdown can show where a track is already used.
            btnAddLinkBtn = Button.builder(Component.literal("§a+"), b -> {
                List<String> allTracks = new ArrayList<>(); List<String> activelyUsed = new ArrayList<>();
                List<String> currentNames = java.util.Arrays.stream(activeBoxes.get("linked_audios").getValue().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
                java.util.Map<String, List<String>> trackUsageMap = new java.util.HashMap<>();

                for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                    allTracks.add(t.trackId); if (currentNames.contains(t.trackId)) activelyUsed.add(t.trackId);
                    if (t.targetEvents != null && !t.targetEvents.isEmpty()) {
                        trackUsageMap.put(t.trackId, new ArrayList<>(t.targetEvents));
                    }
                }
                linkAudioDropdown.open("LINKED_AUDIOS", inputStartX, linkY + 20, allTracks, activelyUsed, true, trackUsageMap, selectedEventName);
            }).bounds(inputStartX + 160, linkY, 20, 20).build();
            addWidgetCallback.accept(btnAddLinkBtn); hideableWidgets.add(btnAddLinkBtn);

            Button xBtnLink = Button.builder(Component.literal("§c[x]"), b -> {
                activeBoxes.get("linked_audios").setValue(""); linkAudioDropdown.close(); requestRebuild.run();
            }).bounds(inputStartX + 185, linkY, 20, 20).build();
            addWidgetCallback.accept(xBtnLink); hideableWidgets.add(xBtnLink);

            int registerY = linkY + 25;
            btnRegisterAudioBtn = Button.builder(Component.literal("§a[+] Register Audio"), b -> {
                List<String> availableFiles = AudioScanner.getAllAvailableOggFiles();
                List<String> activelyUsed = new ArrayList<>();
                java.util.Map<String, List<String>> trackUsageMap = new java.util.HashMap<>();
                for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                    if (t.targetEvents != null && t.targetEvents.contains(selectedEventName)) activelyUsed.add(t.fileName);
                    if (t.targetEvents != null && !t.targetEvents.isEmpty()) {
                        // Usage is keyed by file name, so events from several tracks sharing one
                        // file are merged into one list.
                        trackUsageMap.computeIfAbsent(t.fileName, k -> new ArrayList<>()).addAll(t.targetEvents);
                    }
                }
                // Opens the file list under the register button, with this event's file names
                // marked as used.
                registerAudioDropdown.open("REGISTER_AUDIO", inputStartX, registerY + 20, availableFiles, activelyUsed, true, trackUsageMap, selectedEventName);
            }).bounds(inputStartX, registerY, 155, 20).build();
            addWidgetCallback.accept(btnRegisterAudioBtn); hideableWidgets.add(btnRegisterAudioBtn);

            int btnY = registerY + 30;
            btnAddParamBtn = Button.builder(Component.literal("§a[+] Add Parameter"), b -> {
                // Offers the parameters available for this trigger type, with each one's
                // description passed as its tooltip text.
                List<String> options = MusicParameterRegistry.getAvailableParamsForEvent(selected.triggerType);
                java.util.Map<String, List<String>> tmap = new java.util.HashMap<>();
                for (String param : options) {
                    List<String> descList = MusicParameterRegistry.getParameterDescription(param);
                    if (descList != null) tmap.put(param, descList);
                }
                addParamDropdown.open("EVENT_PARAM", centerX + 30, btnY + 20, options, activeEventParams, true, tmap);
            }).bounds(centerX + 30, btnY, 140, 20).build();
            addWidgetCallback.accept(btnAddParamBtn); hideableWidgets.add(btnAddParamBtn);

            // Removes the event from the loaded map and clears the selection, so the next init
            // builds no editor.
            btnDeleteEventBtn = Button.builder(Component.literal("§cDelete Event"), b -> {
                MusicConfigManager.LOADED_EVENTS.remove(selectedEventName); selectedEventName = null; requestRebuild.run();
            }).bounds(centerX + 50, btnY + 25, 100, 20).build();
            addWidgetCallback.accept(btnDeleteEventBtn); hideableWidgets.add(btnDeleteEventBtn);
        }

        // The dropdown search boxes are registered as widgets on each rebuild of the main view.
        addWidgetCallback.accept(typeDropdown.searchBox); addWidgetCallback.accept(addParamDropdown.searchBox);
        addWidgetCallback.accept(valueDropdown.searchBox); addWidgetCallback.accept(linkAudioDropdown.searchBox);
        addWidgetCallback.accept(resourceDropdown.searchBox);
        addWidgetCallback.accept(attackerDropdown.searchBox);
        addWidgetCallback.accept(guiBlacklistDropdown.searchBox);
        addWidgetCallback.accept(mobBlacklistDropdown.searchBox);
        addWidgetCallback.accept(registerAudioDropdown.searchBox);
        addWidgetCallback.accept(targetSlotsDropdown.searchBox);
    }

    /**
     * Draws the dark overlay and the frame of whichever modal is active; it draws nothing for the
     * main view.
     */
    public void renderBackground(GuiGraphics graphics) {
        if (isCreatingNewEvent) {
            // A 4000 px square covers the whole screen at any normal size.
            graphics.fill(0, 0, 4000, 4000, 0x88000000);
            int w = 160; int h = 110; int x = centerX - (w/2); int y = contentY;
            graphics.fill(x, y, x + w, y + h, 0xFF222222); graphics.renderOutline(x, y, w, h, 0xFF555555);
            graphics.drawCenteredString(font, "Create New Event", centerX, y + 6, 0xFFFFFF);
        }
        if (isDuplicatingEvent) {
            graphics.fill(0, 0, 4000, 4000, 0xCC000000);

            int modalW = 230;
            int modalX = centerX - (modalW / 2);
            int listCount = Math.min(cachedDuplicateMaxVis, cachedDuplicateFilteredEvents.size());
            // The frame grows with the list: 8 rows give 96 + 176 = 272 px, 2 rows give 140 px,
            // and 1 or 0 rows stay at the 120 px minimum.
            int modalH = Math.max(120, 96 + (listCount * 22));

            graphics.fill(modalX, contentY, modalX + modalW, contentY + modalH, 0xFF111111);
            graphics.renderOutline(modalX, contentY, modalW, modalH, 0xFF888888);

            graphics.drawCenteredString(font, "§eDuplicate Event", centerX, contentY + 6, 0xFFFFFF);
        }
    }
    /**
     * Draws what the widgets do not: focus handoff after rebuilds, scrollbars, event info text,
     * parameter labels with tooltips, and the open dropdowns.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Action buttons are hidden while a dropdown is open so they cannot show through or over
        // its list.
        if (btnAddParamBtn != null) btnAddParamBtn.visible = !anyDropdownOpen();
        if (btnDeleteEventBtn != null) btnDeleteEventBtn.visible = !anyDropdownOpen();
        if (newEventTypeBtn != null) newEventTypeBtn.visible = !anyDropdownOpen();
        if (btnCreateEvent != null) btnCreateEvent.visible = !anyDropdownOpen();
        if (btnCancelEvent != null) btnCancelEvent.visible = !anyDropdownOpen();
        if (btnRegisterAudioBtn != null) btnRegisterAudioBtn.visible = !anyDropdownOpen();

        // Each focus flag is consumed once, moving focus to the box recreated by the last rebuild.
        if (shouldFocusDuplicateSearchBox && duplicateSearchBox != null) {
            duplicateSearchBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.setFocused(duplicateSearchBox);
            shouldFocusDuplicateSearchBox = false;
        }

        if (btnDuplicateConfirmBtn != null) {
            // The copy can only be confirmed once the name field holds non-blank text.
            boolean hasName = !duplicateParamsDropdown.searchBox.getValue().trim().isEmpty();
            btnDuplicateConfirmBtn.active = hasName;
            btnDuplicateConfirmBtn.setMessage(Component.literal(hasName ? "§aDUPLICATE" : "§7DUPLICATE"));
        }

        if (shouldFocusNewEventBox && newEventNameBox != null) {
            newEventNameBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.setFocused(newEventNameBox);
            shouldFocusNewEventBox = false;
        }

        if (shouldFocusSearchBox && searchBox != null) {
            searchBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.setFocused(searchBox);
            shouldFocusSearchBox = false;
        }

        int rowY = contentY;

        if (isDuplicatingEvent) {
            int maxOffsetD = Math.max(0, cachedDuplicateFilteredEvents.size() - cachedDuplicateMaxVis);
            if (maxOffsetD > 0) {
                int listX = centerX - 100;
                int listWidth = 200;
                int listStartY = contentY + 64;

                // Example: 20 matches with 8 rows gives h = 176, a bar of 70 px and a largest
                // offset of 12; at offset 6 the bar starts 53 px down.
                int h = cachedDuplicateMaxVis * 22;
                int barH = (int) ((cachedDuplicateMaxVis / (float) cachedDuplicateFilteredEvents.size()) * h);
                int yPos = (listStartY) + (int) ((duplicateScrollOffset / (float) maxOffsetD) * (h - barH));

                graphics.fill(listX + listWidth + 2, listStartY, listX + listWidth + 4, listStartY + h, 0xFF333333);
                graphics.fill(listX + listWidth + 2, yPos, listX + listWidth + 4, yPos + barH, 0xFF00FF00);
            }
        }

        if (!isCreatingNewEvent && !isDuplicatingEvent) {
            int maxOffsetL = Math.max(0, cachedFilteredEvents.size() - MAX_VISIBLE_EVENTS);
            int listStartPixel = contentY + 108;

            if (maxOffsetL > 0) {
                int h = MAX_VISIBLE_EVENTS * 22;
                // Bar height is the visible share of the track height; the max with 1 keeps the
                // division safe.
                int barH = (int) ((MAX_VISIBLE_EVENTS / (float) Math.max(1, cachedFilteredEvents.size())) * h);
                int yPos = listStartPixel + (int) ((eventListScrollOffset / (float) maxOffsetL) * (h - barH));
                graphics.fill(leftColX + 132, listStartPixel, leftColX + 134, listStartPixel + h, 0xFF333333);
                graphics.fill(leftColX + 132, yPos, leftColX + 134, yPos + barH, 0xFF00FF00);
            }

            int currentTabY = contentY + 108;
            for (int i = 0; i < Math.min(MAX_VISIBLE_EVENTS, cachedFilteredEvents.size() - eventListScrollOffset); i++) {
                MusicEvent event = cachedFilteredEvents.get(i + eventListScrollOffset);
                // Link counts are recomputed on each frame for each visible row.
                int linkedCount = getLinkedAudioCount(event.eventName);
                // Unlinked events are flagged in red; others show priority and link count.
                String infoStr = (linkedCount == 0) ? "§cUNLINKED" : "Pri: " + event.priority + " | Audios: " + linkedCount;
                int strWidth = font.width(infoStr);

                // Right-aligned 5 px left of the list column, on the same 22 px rows that init
                // used for the buttons.
                graphics.drawString(font, infoStr, leftColX - strWidth - 5, currentTabY + 6, 0xFFFFAA00, false);
                currentTabY += 22;
            }
        }

        if (!isCreatingNewEvent && !isDuplicatingEvent) {
            if (selectedEventName != null) {
                graphics.drawCenteredString(font, "Editing: §e" + selectedEventName, centerX + 60, contentY - 15, 0xFFFFFF);

                for (int i = 0; i < activeEventParams.size(); i++) {
                    if (i >= rightPanelScrollOffset && i < rightPanelScrollOffset + MAX_VISIBLE_PARAMS) {
                        String param = activeEventParams.get(i);

                        // Underscores become spaces and the key is upper-cased, then cached.
                        String label = LABEL_CACHE.computeIfAbsent(param, k -> k.replace("_", " ").toUpperCase() + ":");
                        int textWidth = font.width(label);
                        int labelX = labelRightAlignX - textWidth;
                        int labelY = rowY + 6;

                        graphics.drawString(font, label, labelX, labelY, 0xA0A0A0, false);
                        // Small captions above the three join_delay boxes, at the same x offsets
                        // as the boxes plus 1.
                        if (param.equals("join_delay")) {
                            graphics.drawString(font, "§7chance", inputStartX + 1, rowY - 2, 0x808080, false);
                            graphics.drawString(font, "§7min", inputStartX + 44, rowY - 2, 0x808080, false);
                            graphics.drawString(font, "§7max", inputStartX + 99, rowY - 2, 0x808080, false);
                        }
                        // Hovering the label shows its description and any server warning, but
                        // only while no dropdown is open.
                        if (!anyDropdownOpen() && mouseX >= labelX && mouseX <= labelX + textWidth && mouseY >= labelY - 2 && mouseY <= labelY + 10) {
                            java.util.List<net.minecraft.network.chat.Component> tooltipLines = new java.util.ArrayList<>();
                            java.util.List<String> descList = MusicParameterRegistry.getParameterDescription(param);
                            if (descList != null) for (String line : descList) tooltipLines.add(net.minecraft.network.chat.Component.literal(line));
                            String paramWarn = MusicParameterRegistry.getServerWarningForParam(param);
                            if (paramWarn != null) {
                                // A blank line separates the description from the warning when
                                // both exist.
                                if (!tooltipLines.isEmpty()) tooltipLines.add(net.minecraft.network.chat.Component.literal(""));
                                tooltipLines.add(net.minecraft.network.chat.Component.literal("§e⚠ " + paramWarn));
                            }
                            if (!tooltipLines.isEmpty()) graphics.renderComponentTooltip(font, tooltipLines, mouseX, mouseY);
                        }
                        rowY += 25;
                    }
                }

                int linkY = contentY + (Math.min(activeEventParams.size(), MAX_VISIBLE_PARAMS) * 25) + 5;
                String linkLabel = "LINKED AUDIOS:";
                graphics.drawString(font, linkLabel, labelRightAlignX - font.width(linkLabel), linkY + 6, 0x00FFCC, false);

                int maxOffset = Math.max(0, activeEventParams.size() - MAX_VISIBLE_PARAMS);
                if (maxOffset > 0) {
                    int h = MAX_VISIBLE_PARAMS * 25;
                    int barH = (int) ((MAX_VISIBLE_PARAMS / (float) Math.max(1, activeEventParams.size())) * h);
                    // Same bar math as the event list, using 25 px parameter rows and drawn at
                    // centerX + 230.
                    int yPos = contentY + (int) ((rightPanelScrollOffset / (float) maxOffset) * (h - barH));
                    graphics.fill(centerX + 230, contentY, centerX + 232, contentY + h, 0xFF333333);
                    graphics.fill(centerX + 230, yPos, centerX + 232, yPos + barH, 0xFF00FF00);
                }
            }
        }

        // Dropdowns are drawn last so they appear over the rows and labels.
        typeDropdown.render(graphics, mouseX, mouseY, partialTick);
        addParamDropdown.render(graphics, mouseX, mouseY, partialTick);
        valueDropdown.render(graphics, mouseX, mouseY, partialTick);
        linkAudioDropdown.render(graphics, mouseX, mouseY, partialTick);
        resourceDropdown.render(graphics, mouseX, mouseY, partialTick);
        attackerDropdown.render(graphics, mouseX, mouseY, partialTick);
        guiBlacklistDropdown.render(graphics, mouseX, mouseY, partialTick);
        mobBlacklistDropdown.render(graphics, mouseX, mouseY, partialTick);
        registerAudioDropdown.render(graphics, mouseX, mouseY, partialTick);
        targetSlotsDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (duplicateParamsDropdown != null) {
            duplicateParamsDropdown.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Offers the click to each dropdown in a fixed order; the first that consumes it ends
     * handling.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean wasOpen = anyDropdownOpen();

        if (typeDropdown != null && typeDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (addParamDropdown != null && addParamDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (valueDropdown != null && valueDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (linkAudioDropdown != null && linkAudioDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (resourceDropdown != null && resourceDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (attackerDropdown != null && attackerDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (guiBlacklistDropdown != null && guiBlacklistDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (mobBlacklistDropdown != null && mobBlacklistDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (registerAudioDropdown != null && registerAudioDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (targetSlotsDropdown != null && targetSlotsDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (duplicateParamsDropdown != null && duplicateParamsDropdown.mouseClicked(mouseX, mouseY, button)) return true;

        // A click that closed an open dropdown without being consumed saves, rebuilds and is
        // reported as handled.
        if (wasOpen && !anyDropdownOpen()) {
            save();
            requestRebuild.run();
            return true;
        }
        return false;
    }

    /**
     * Dropdowns get the scroll first; after that the wheel moves one row per event, with a
     * positive delta moving toward the top.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (typeDropdown != null && typeDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (addParamDropdown != null && addParamDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (valueDropdown != null && valueDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (linkAudioDropdown != null && linkAudioDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (resourceDropdown != null && resourceDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (attackerDropdown != null && attackerDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (guiBlacklistDropdown != null && guiBlacklistDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (mobBlacklistDropdown != null && mobBlacklistDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (registerAudioDropdown != null && registerAudioDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (targetSlotsDropdown != null && targetSlotsDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (duplicateParamsDropdown != null && duplicateParamsDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (isDuplicatingEvent) {
            int maxOffset = Math.max(0, cachedDuplicateFilteredEvents.size() - cachedDuplicateMaxVis);
            // Only scrolls the duplicate list when the pointer is within 110 px of the centre.
            if (maxOffset > 0 && mouseX >= centerX - 110 && mouseX <= centerX + 110) {
                if (delta > 0 && duplicateScrollOffset > 0) { duplicateScrollOffset--; requestRebuild.run(); return true; }
                else if (delta < 0 && duplicateScrollOffset < maxOffset) { duplicateScrollOffset++; requestRebuild.run(); return true; }
            }
        }
        // The side of the screen picks the list: pointers at or left of centerX - 60 scroll the
        // event list, others scroll the parameter rows.
        if (mouseX <= centerX - 60) {
            int maxOffset = Math.max(0, cachedFilteredEvents.size() - MAX_VISIBLE_EVENTS);
            if (maxOffset > 0) {
                if (delta > 0 && eventListScrollOffset > 0) { eventListScrollOffset--; requestRebuild.run(); return true; }
                else if (delta < 0 && eventListScrollOffset < maxOffset) { eventListScrollOffset++; requestRebuild.run(); return true; }
            }
        } else {
            int maxOffset = Math.max(0, activeEventParams.size() - MAX_VISIBLE_PARAMS);
            if (maxOffset > 0) {
                if (delta > 0 && rightPanelScrollOffset > 0) { rightPanelScrollOffset--; requestRebuild.run(); return true; }
                else if (delta < 0 && rightPanelScrollOffset < maxOffset) { rightPanelScrollOffset++; requestRebuild.run(); return true; }
            }
        }
        return false;
    }

    public void save() {
        // Passes the current boxes, pending dropdown values and parameter list for the selected
        // event to EventDataHandler.
        EventDataHandler.save(selectedEventName, activeBoxes, activeDropdownValues, activeEventParams);
    }

    /**
     * Closes the dropdowns and reloads the parameter list from the stored event, replacing unsaved
     * row changes; with no valid selection the list is emptied.
     */
    public void clearMemory() {
        closeAllDropdowns();
        if (selectedEventName != null && MusicConfigManager.LOADED_EVENTS.containsKey(selectedEventName)) {
            EventDataHandler.populateActiveParams(MusicConfigManager.LOADED_EVENTS.get(selectedEventName), activeEventParams, activeDropdownValues);
        } else {
            activeEventParams.clear();
        }
    }

    public void closeAllDropdowns() {
        if (typeDropdown != null) typeDropdown.close();
        if (addParamDropdown != null) addParamDropdown.close();
        if (valueDropdown != null) valueDropdown.close();
        if (linkAudioDropdown != null) linkAudioDropdown.close();
        if (resourceDropdown != null) resourceDropdown.close();
        if (attackerDropdown != null) attackerDropdown.close();
        if (guiBlacklistDropdown != null) guiBlacklistDropdown.close();
        if (mobBlacklistDropdown != null) mobBlacklistDropdown.close();
        if (registerAudioDropdown != null) registerAudioDropdown.close();
        if (targetSlotsDropdown != null) targetSlotsDropdown.close();
        if (duplicateParamsDropdown != null) duplicateParamsDropdown.close();
    }

    /**
     * Builds the duplicate modal: a persistent search box, four sort buttons, a page of source
     * events, Cancel, and DUPLICATE once a source is picked.
     */
    private void handleDuplicateEvent(Consumer<Object> addWidgetCallback) {
        int listX = centerX - 100;
        int listWidth = 200;

        // Rows are clamped to 3..8; with a scaled height of 300 and contentY 40, 130 / 22 gives 5
        // rows.
        cachedDuplicateMaxVis = Math.max(3, Math.min(8, (net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight() - contentY - 130) / 22));

        if (duplicateSearchBox == null) {
            duplicateSearchBox = new EditBox(font, listX, contentY + 24, listWidth, 16, Component.literal("Search..."));
            duplicateSearchBox.setMaxLength(50);
            duplicateSearchBox.setResponder(s -> { duplicateSearchQuery = s; duplicateScrollOffset = 0; shouldFocusDuplicateSearchBox = true; requestRebuild.run(); });
        } else {
            duplicateSearchBox.setX(listX);
            duplicateSearchBox.setY(contentY + 24);
        }
        addWidgetCallback.accept(duplicateSearchBox);

        int sortY = contentY + 44;

        // Four sort modes here: 0 name, 1 priority, 2 parameter count, 3 trigger type.
        Button btnSortAZ = Button.builder(Component.literal("A-Z"), b -> { duplicateSortMode = 0; requestRebuild.run(); }).bounds(listX, sortY, 47, 16).build();
        btnSortAZ.active = duplicateSortMode != 0; addWidgetCallback.accept(btnSortAZ);
        Button btnSortPri = Button.builder(Component.literal("Priority"), b -> { duplicateSortMode = 1; requestRebuild.run(); }).bounds(listX + 50, sortY, 47, 16).build();
        btnSortPri.active = duplicateSortMode != 1; addWidgetCallback.accept(btnSortPri);
        Button btnSortSize = Button.builder(Component.literal("Size"), b -> { duplicateSortMode = 2; requestRebuild.run(); }).bounds(listX + 100, sortY, 47, 16).build();
        btnSortSize.active = duplicateSortMode != 2; addWidgetCallback.accept(btnSortSize);
        Button btnSortType = Button.builder(Component.literal("Type"), b -> { duplicateSortMode = 3; requestRebuild.run(); }).bounds(listX + 150, sortY, 50, 16).build();
        btnSortType.active = duplicateSortMode != 3; addWidgetCallback.accept(btnSortType);

        updateDuplicateFilteredEvents();

        int tabY = contentY + 64;
        for (int i = 0; i < Math.min(cachedDuplicateMaxVis, cachedDuplicateFilteredEvents.size() - duplicateScrollOffset); i++) {
            MusicEvent event = cachedDuplicateFilteredEvents.get(i + duplicateScrollOffset);
            // Picking a source preselects all of its active parameters for copying and opens the
            // multi-select list to the right of the modal.
            Button btn = Button.builder(Component.literal("[" + event.triggerType.toUpperCase() + "] " + event.eventName), b -> {
                duplicateSourceEventId = event.eventName;
                duplicateParamsToCopy.clear();
                List<String> sourceParams = new ArrayList<>();
                EventDataHandler.populateActiveParams(event, sourceParams, new HashMap<>());
                // Linked audios are kept on the tracks, not the event, so they are offered here.
                if (MusicConfigManager.LOADED_TRACKS.stream().anyMatch(t -> t.targetEvents != null && t.targetEvents.contains(event.eventName))) sourceParams.add("linked_audios");
                duplicateParamsToCopy.addAll(sourceParams);
                duplicateParamsDropdown.open("DUPLICATE_PARAMS", centerX + 122, contentY + 84, sourceParams, duplicateParamsToCopy, true, null);
                requestRebuild.run();
            }).bounds(listX, tabY, listWidth, 20).build();
            // The chosen source's button is disabled to mark it.
            if (event.eventName.equals(duplicateSourceEventId)) btn.active = false;
            addWidgetCallback.accept(btn);
            tabY += 22;
        }

        // Cancel sits 6 px below the last row shown, so it moves with the list length.
        int cancelY = tabY + 6;
        Button btnCancel = Button.builder(Component.literal("§cCANCEL"), b -> {
            isDuplicatingEvent = false; duplicateEventStep = 0; duplicateSourceEventId = null;
            closeAllDropdowns(); requestRebuild.run();
        }).bounds(centerX - 50, cancelY, 100, 20).build();
        addWidgetCallback.accept(btnCancel);

        if (duplicateSourceEventId != null) {
            // The confirm button is rebuilt only while a source is chosen; render enables it once
            // a name is typed.
            this.btnDuplicateConfirmBtn = Button.builder(Component.literal("DUPLICATE"), b -> performDuplicate())
                    .bounds(centerX + 122, contentY + 60, 140, 20).build();
            addWidgetCallback.accept(btnDuplicateConfirmBtn);
        } else {
            this.btnDuplicateConfirmBtn = null;
        }
    }
    /**
     * Rebuilds the duplicate list from all loaded events, matching the query against the event
     * name only.
     */
    private void updateDuplicateFilteredEvents() {
        cachedDuplicateFilteredEvents.clear();
        for (MusicEvent e : MusicConfigManager.LOADED_EVENTS.values()) {
            if (e.eventName.toLowerCase().contains(duplicateSearchQuery.toLowerCase())) cachedDuplicateFilteredEvents.add(e);
        }
        cachedDuplicateFilteredEvents.sort((e1, e2) -> {
            if (duplicateSortMode == 1) return Integer.compare(e2.priority, e1.priority);
            if (duplicateSortMode == 2) {
                // Size sort recounts both events' active parameters on every comparison.
                int s1 = 0; List<String> ap1 = new ArrayList<>(); EventDataHandler.populateActiveParams(e1, ap1, new HashMap<>()); s1 += ap1.size();
                int s2 = 0; List<String> ap2 = new ArrayList<>(); EventDataHandler.populateActiveParams(e2, ap2, new HashMap<>()); s2 += ap2.size();
                return Integer.compare(s2, s1);
            }
            // List.sort is stable, so events with the same type keep the order in which the loaded
            // map returned them.
            if (duplicateSortMode == 3) return e1.triggerType.compareToIgnoreCase(e2.triggerType);
            return e1.eventName.compareToIgnoreCase(e2.eventName);
        });
    }
    /**
     * Creates a copy of the source event under the name typed in the dropdown's search box, then
     * selects it and leaves the modal.
     */
    public void performDuplicate() {
        // Spaces become underscores, so "Boss Fight 2" becomes "Boss_Fight_2".
        String cleanName = duplicateParamsDropdown.searchBox.getValue().trim().replace(" ", "_");

        // Nothing happens for an empty name, a name already in use, or no chosen source.
        if (cleanName.isEmpty() || MusicConfigManager.LOADED_EVENTS.containsKey(cleanName) || duplicateSourceEventId == null) return;

        MusicEvent original = MusicConfigManager.LOADED_EVENTS.get(duplicateSourceEventId);
        if (original == null) return;

        MusicEvent clone = MusicEvent.createDefault(cleanName, original.triggerType);

        // List fields are copied into new lists, so later edits to the clone's lists do not change
        // the source's lists.
        clone.triggerResources = new ArrayList<>(original.triggerResources);
        clone.attackerNames = new ArrayList<>(original.attackerNames);
        clone.rawNbtMatches = new ArrayList<>(original.rawNbtMatches);
        // Scalar settings are copied by value.
        clone.priority = original.priority;
        clone.persistence = original.persistence;
        clone.fadeIn = original.fadeIn;
        clone.fadeOut = original.fadeOut;
        clone.guiMufflingDelay = original.guiMufflingDelay;
        clone.guiMufflingBlacklist = new ArrayList<>(original.guiMufflingBlacklist);
        clone.targetSlots = new ArrayList<>(original.targetSlots);
        clone.requireAllResources = original.requireAllResources;
        clone.mobBlacklist = new ArrayList<>(original.mobBlacklist);
        clone.healthOverrideThreshold = original.healthOverrideThreshold;
        clone.requireFov = original.requireFov;
        clone.hardInterrupt = original.hardInterrupt;
        clone.rememberTrack = original.rememberTrack;
        clone.resumeFromTimestamp = original.resumeFromTimestamp;
        clone.playWhenPaused = original.playWhenPaused;
        clone.seamlessHandoff = original.seamlessHandoff;
        clone.underwaterMuffling = original.underwaterMuffling;
        clone.mufflingWhenPaused = original.mufflingWhenPaused;
        clone.pauseVolumeMultiplier = original.pauseVolumeMultiplier;
        clone.guiMuffling = original.guiMuffling;
        clone.jukeboxBehavior = original.jukeboxBehavior;
        clone.timeBetweenAudio = original.timeBetweenAudio;
        clone.timeBetweenAudioMax = original.timeBetweenAudioMax;
        clone.eventDelay = original.eventDelay;
        clone.joinDelayChance = original.joinDelayChance;
        clone.joinDelayMin = original.joinDelayMin;
        clone.joinDelayMax = original.joinDelayMax;
        clone.detectionRange = original.detectionRange;
        clone.activationMobs = original.activationMobs;
        clone.deactivationMobs = original.deactivationMobs;
        clone.maxHealth = original.maxHealth;
        clone.mobTargeting = original.mobTargeting;
        clone.syncGroup = original.syncGroup;
        clone.isDead = original.isDead;
        clone.startsLocked = original.startsLocked;
        clone.unlocksEvent = original.unlocksEvent;
        clone.relockWhenInactive = original.relockWhenInactive;
        clone.minY = original.minY;
        clone.maxY = original.maxY;
        clone.minX = original.minX;
        clone.maxX = original.maxX;
        clone.minZ = original.minZ;
        clone.maxZ = original.maxZ;
        clone.minLight = original.minLight;
        clone.maxLight = original.maxLight;
        clone.lightType = original.lightType;
        clone.requireUnderwater = original.requireUnderwater;
        clone.minWave = original.minWave;
        clone.maxWave = original.maxWave;
        clone.raidStatus = original.raidStatus;
        clone.strictBoundingBox = original.strictBoundingBox;
        clone.minStatisticValue = original.minStatisticValue;
        clone.minHitboxWidth = original.minHitboxWidth;

        // Every source parameter left out of the copy list is reset to its default on the clone.
        List<String> allSrcParams = new ArrayList<>();
        EventDataHandler.populateActiveParams(original, allSrcParams, new HashMap<>());
        for (String param : allSrcParams) {
            if (!duplicateParamsToCopy.contains(param)) {
                EventDataHandler.resetEventParamToDefault(clone, param);
            }
        }

        // Linked audios live on the tracks, so copying them adds the new name to each track that
        // targets the source, once.
        if (duplicateParamsToCopy.contains("linked_audios")) {
            for(AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                if (t.targetEvents != null && t.targetEvents.contains(duplicateSourceEventId)) {
                    if (!t.targetEvents.contains(cleanName)) {
                        t.targetEvents.add(cleanName);
                    }
                }
            }
        }

        // The clone is stored, selected and its parameters loaded into the editor before the modal
        // closes.
        MusicConfigManager.LOADED_EVENTS.put(cleanName, clone);
        selectedEventName = cleanName;
        EventDataHandler.populateActiveParams(clone, activeEventParams, activeDropdownValues);
        isDuplicatingEvent = false;
        duplicateEventStep = 0;
        closeAllDropdowns();
        requestRebuild.run();
    }

    /**
     * True while any of the ten dropdowns listed here is open; render and mouseClicked use it to
     * hide buttons, suppress tooltips and detect a closing click.
     */
    public boolean anyDropdownOpen() {
        return (typeDropdown != null && typeDropdown.isOpen()) ||
                (addParamDropdown != null && addParamDropdown.isOpen()) ||
                (valueDropdown != null && valueDropdown.isOpen()) ||
                (linkAudioDropdown != null && linkAudioDropdown.isOpen()) ||
                (resourceDropdown != null && resourceDropdown.isOpen()) ||
                (attackerDropdown != null && attackerDropdown.isOpen()) ||
                (guiBlacklistDropdown != null && guiBlacklistDropdown.isOpen()) ||
                (mobBlacklistDropdown != null && mobBlacklistDropdown.isOpen()) ||
                (registerAudioDropdown != null && registerAudioDropdown.isOpen()) ||
                (targetSlotsDropdown != null && targetSlotsDropdown.isOpen());
    }
}
