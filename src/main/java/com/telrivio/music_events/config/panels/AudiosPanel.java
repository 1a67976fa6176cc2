/*
 * Editor panel for the loaded audio tracks. It groups MusicConfigManager.LOADED_TRACKS by a
 * signature built from each track's target events, or from its file name when it has none. The
 * groups are listed on the left; the right side shows one row per track and a parameter editor
 * that works on either one track or the whole group through the shared bulkProxy track. The host
 * screen calls updateLayout and init to build the widgets, then forwards render, mouseClicked and
 * mouseScrolled. Callbacks that change structure call save first and then the requestRebuild
 * callback. State kept across rebuilds lives in fields: the selected group and track, the active
 * parameter list, coverage counts, scroll offsets and the dropdowns.
 */
package com.telrivio.music_events.config.panels;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.MusicParameterRegistry;
import com.telrivio.music_events.config.SearchableDropdownWidget;
import com.telrivio.music_events.util.BiomeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AudiosPanel {

    /**
     * Static, so it is shared by every instance. Maps a param key to its display label, for
     * example "loop_start" to "LOOP START:". Both render and the click hit-test in mouseClicked
     * read labels from here, so the text widths they measure always match.
     */
    private static final Map<String, String> LABEL_CACHE = new HashMap<>();
    
    /**
     * Used for every EditBox and dropdown the panel creates, and for measuring label widths when
     * right-aligning them.
     */
    private final Font font;
    /**
     * Horizontal anchor of the layout. It is set by the constructor and again by updateLayout;
     * most widget x positions are offsets from it.
     */
    private int centerX;
    /**
     * Top of the panel's content. The left column stacks down from it, and the track rows start
     * slightly above it at contentY - 5.
     */
    private int contentY;

    /**
     * Supplied by the host. Widgets are only created in init, so each state change made by a
     * callback reaches the screen through this runnable.
     */
    private final Runnable requestRebuild;

    /**
     * While true, init builds only the folder picker and returns early, and renderBackground draws
     * the modal box behind it. The Cancel button clears it, and so does any click that closes an
     * open dropdown.
     */
    public boolean isCreatingNewTrack = false;
    /**
     * Set by the +Add Track button and cleared by closeAllDropdowns and by Register Audio. It
     * decides whether registerAudioDropdown adds and removes tracks inside the selected group or
     * works on the global track list.
     */
    private boolean isRegisteringToGroup = false; 
    /**
     * Key into groupedTracks. When it is null the right side is empty. init resets it when its
     * group no longer exists.
     */
    public String selectedGroupSig = null; 
    /**
     * With a group selected, null means bulk mode, where edits go to bulkProxy. Otherwise it holds
     * the trackId of the single track being edited, looked up with getTrackById.
     */
    public String selectedTrackId = null; 
    
    /**
     * Edit target for bulk mode and never added to LOADED_TRACKS. populateBulkProxy fills its
     * fields from the group, and applyParamFromProxy copies them into real tracks. Its id and file
     * name are "bulk".
     */
    private final AudioTrack bulkProxy = new AudioTrack("bulk", "bulk", 1.0f, 100, 0, new ArrayList<>(), 0f, -1f, -1f, -1f, -1, -1f, -1f, 0, null, 0, new ArrayList<>());
    /**
     * A TreeMap, so keys come out in natural string order. That is the order the filter keeps
     * before sorting, and the order a sort mode outside 0 to 3 shows. init and clearMemory rebuild
     * it from LOADED_TRACKS; registration and duplication insert into it directly, so it matches
     * the track list between rebuilds.
     */
    private Map<String, List<AudioTrack>> groupedTracks = new TreeMap<>();
    
    /**
     * Index of the first visible group in cachedFilteredGroups. updateFilteredGroups clamps it and
     * mouseScrolled changes it.
     */
    private int trackListScrollOffset = 0;
    /**
     * Index of the first visible entry of activeTrackParams. Rows before it and rows after the
     * visible window still get widgets, placed off-screen.
     */
    private int rightPanelScrollOffset = 0;
    
    /**
     * Recomputed by updateLayout. The initial value is also the fallback when the screen is too
     * short for the formula.
     */
    private int MAX_VISIBLE_TRACKS = 10; 
    /**
     * Number of param rows visible at once. updateLayout derives it from the height left under the
     * track rows, and the fallback is 7.
     */
    private int MAX_VISIBLE_PARAMS = 7;
    
    /**
     * Left edge of the group list. updateLayout sets it, together with inputStartX and
     * labelRightAlignX; all three stay zero until updateLayout runs.
     */
    private int leftColX;
    /**
     * x of every param input widget. Labels are right-aligned a little to the left of it.
     */
    private int inputStartX;
    /**
     * Right edge that param labels are aligned against. render and the coverage tag hit-test in
     * mouseClicked both use it, so their positions agree.
     */
    private int labelRightAlignX;

    /**
     * Static, so the folder filter text outlives a new instance of the panel. Register Audio and
     * Cancel reset it to empty.
     */
    public static String folderSearchQuery = "";
    /**
     * Created once, on the first init in folder mode, then reused and only moved. Its responder
     * keeps the typed query and resets the folder scroll.
     */
    private EditBox folderSearchBox;
    /**
     * Index of the first folder button shown. init clamps it against the filtered folder count
     * before building buttons.
     */
    private int folderScrollOffset = 0;
    /**
     * Number of folder buttons shown at once. updateLayout sets it; the fallback is 6.
     */
    private int MAX_VISIBLE_FOLDERS = 6; 

    /**
     * Param key to the EditBox created for it in the current build. init clears it first, so text
     * typed into a box is lost unless save runs before the rebuild. The list dropdowns write their
     * picks into these boxes.
     */
    private final Map<String, EditBox> activeBoxes = new HashMap<>();
    /**
     * Param key to the label picked in a value dropdown. In this class only "play_once" is
     * written, by the value dropdown, populateActiveParams, populateBulkProxy and
     * copyParamToBulkProxy.
     */
    private final Map<String, String> activeDropdownValues = new HashMap<>();
    /**
     * Ordered param keys shown in the right panel; the list order is the row order.
     * populateActiveParams fills it for one track, populateBulkProxy for a group, and the add and
     * remove callbacks edit it in place.
     */
    private final List<String> activeTrackParams = new ArrayList<>();
    
    // Coverage map: param → number of group tracks that HAVE this param set.
    private final Map<String, Integer> bulkParamCoverage = new HashMap<>();
    // Total tracks in the current bulk group (denominator for the coverage display).
    private int bulkGroupTotal = 0;

    /**
     * HUD-style overlay showing which tracks have (or are missing) the coveragePanelParam.
     * Toggled by clicking the [n/N] tag in the param label row.
     * Anchored near the cursor; dismissed on click-away.
     */
    private String coveragePanelParam = null;
    private int    coveragePanelScroll = 0;
    private int    coveragePanelX = 0; // panel spawn X (set to mouseX + offset on open)
    private int    coveragePanelY = 0; // panel spawn Y (set to mouseY + offset on open)
    /**
     * Clamped x, y, width and height of the coverage panel, as last drawn by renderCoveragePanel.
     * mouseClicked and mouseScrolled hit-test against it; it is null until the panel has been
     * drawn and after it is dismissed.
     */
    private int[]  coveragePanelBounds = null;
    /**
     * Recomputed on every draw as the number of lines beyond the 12 that fit. mouseScrolled stops
     * at this value.
     */
    private int    coveragePanelMaxScroll = 0;
    /**
     * Set by the play_once button just before it opens valueDropdown. The shared value callback
     * uses it to know which key in activeDropdownValues to write.
     */
    private String currentlyEditingValueParam = "";
    
    /**
     * Widgets from the normal-mode build, with their types mixed. After a click closes a dropdown,
     * mouseClicked replays that click on each of these in turn.
     */
    private final List<Object> hideableWidgets = new ArrayList<>();

    /**
     * The nine dropdowns are created once in the constructor and kept across rebuilds; init only
     * adds their search boxes again. closeAllDropdowns closes all of them except
     * duplicateParamsDropdown, which performDuplicate and the two cancel paths close themselves.
     */
    private SearchableDropdownWidget addParamDropdown;
    private SearchableDropdownWidget valueDropdown;
    private SearchableDropdownWidget linkEventDropdown;
    private SearchableDropdownWidget whitelistDropdown; 
    private SearchableDropdownWidget registerAudioDropdown;
    private SearchableDropdownWidget trackSelectorDropdown; 
    private SearchableDropdownWidget excludedTracksDropdown; 
    private SearchableDropdownWidget biomesDropdown; 
    private SearchableDropdownWidget duplicateParamsDropdown;

    // State for duplicate param-picker
    private String duplicatePendingTrackId = null; // trackId of the row that was shift-clicked
    private final List<String> duplicateParamsToCopy = new ArrayList<>(); // selected params to copy
    // Bounds of the pending duplicate's confirm/cancel buttons (for click detection)
    private int[] dupConfirmBtnBounds = null;
    private int[] dupCancelBtnBounds  = null;

    /**
     * Kept as fields so render can hide these buttons while any dropdown is open. mouseClicked can
     * also retry a click directly on btnSelectTrack and btnCancelTrack.
     */
    private Button btnAddParamBtn;
    private Button btnDeleteTrackBtn;
    private Button btnSelectTrack;
    private Button btnCancelTrack;
    private Button btnExcludedTracks;
    
    /**
     * Created on the first normal-mode init and then only moved. Reusing it keeps its text and
     * cursor across rebuilds.
     */
    private EditBox searchBox;
    /**
     * Static sort choice: 0 is A-Z, 1 is priority, 2 puts unlinked groups first, 3 is group size.
     * Each sort button writes its own value and is disabled while that value is active.
     */
    public static int savedSortMode = 0; 
    /**
     * Static, so the group filter survives a new instance. The search box is seeded from it when
     * created, and updateFilteredGroups reads it.
     */
    public static String savedSearchQuery = ""; 

    /**
     * Set by the search box responder and cleared by the next render, which gives the search box
     * focus again.
     */
    private boolean shouldFocusSearchBox = false;

    /**
     * Written by updateFilteredGroups during init. render and mouseScrolled read it, so between
     * rebuilds it reflects the filter and sort as of the last init.
     */
    private List<String> cachedFilteredGroups = new ArrayList<>();

    /**
     * The 17 editable param keys in their canonical order. This order drives the Add Parameter
     * dropdown, the partial-coverage pass of populateBulkProxy, and the list of params a duplicate
     * carries over.
     */
    private final List<String> AUDIO_PARAMS = Arrays.asList(
        "volume", "weight", "play_once", "interruptible", "require_all_events", "biomes", "loop_start", "loop_end", "start_time", "end_time", "start_x", "upgrade_delay", "upgrade_fade_in", "upgrade_fade_out", "breakthrough_priority", "interrupt_whitelist", "target_events"
    );

    //bulk section toggle: true = bulk proxy shown, false = collapsed
    private boolean bulkSectionExpanded = false;
    //specific track rows scroll position
    private int trackRowScrollOffset = 0;
    /**
     * Number of track rows shown at once, counting the bulk row. updateLayout sets it; the
     * fallback is 6.
     */
    private int MAX_VISIBLE_ROWS = 6;
    //param area start Y, used for scroll hit-testing
    private int paramAreaStartY = 0;
    /**
     * Defaults used until updateLayout runs. rowAreaLeft is 155 pixels right of leftColX, and the
     * width is about 85% of centerX - 30, with a floor of 160.
     */
    private int rowAreaWidth = 160;
    private int rowAreaLeft  = 0;

    /**
     * Sizes the lists from the screen height and places the columns. Example with screenHeight
     * 400, contentY 40, centerX 300: 9 groups, 10 folders, 9 track rows and 3 param rows are
     * visible; leftColX is 110, inputStartX 348, labelRightAlignX 340, rowAreaLeft 265 and
     * rowAreaWidth 229.
     */
    public void updateLayout(int centerX, int contentY, int screenHeight) {
        this.centerX = centerX;
        this.contentY = contentY;
        
        // 83 is the height of the left column header (Register button 25, search box 20, two sort
        // rows 18 and 20), so the group list starts at contentY + 83. The extra 60 is a bottom
        // margin. Example: 400 - 123 - 60 = 217 pixels.
        int availableHeightList = screenHeight - (contentY + 83) - 60;
        
        if (availableHeightList > 0) {
            // Each group button takes 22 pixels, so 217 / 22 = 9 groups. Folders are budgeted at
            // 30 pixels each from contentY: (400 - 40 - 60) / 30 = 10. Both have a floor of 3.
            MAX_VISIBLE_TRACKS = Math.max(3, availableHeightList / 22);
            MAX_VISIBLE_FOLDERS = Math.max(3, (screenHeight - contentY - 60) / 30);
        } else {
            MAX_VISIBLE_TRACKS = 10; 
            MAX_VISIBLE_FOLDERS = 6;
        }

        // Right-panel vertical split: rows area (top) + params area (bottom) + buttons area
        int totalRightHeight = screenHeight - contentY - 60;
        // For the example, totalRightHeight is 300. The rows get max(54, 165) = 165 pixels, which
        // is 9 rows of 18. The params get max(75, 300 - 165 - 55) = 80 pixels, which floors to 3
        // rows of 25. The 55 pixels left over hold the Add, Excluded and Delete buttons.
        if (availableHeightList > 0) {
            int buttonsAreaH = 55;
            //at least 3 rows, otherwise ~55% of height
            int rowsHeight   = Math.max(18 * 3, (int)(totalRightHeight * 0.55));
            int paramsHeight = Math.max(25 * 3, totalRightHeight - rowsHeight - buttonsAreaH);
            MAX_VISIBLE_ROWS   = Math.max(3, rowsHeight / 18);
            MAX_VISIBLE_PARAMS = Math.max(3, paramsHeight / 25);
        } else {
            MAX_VISIBLE_ROWS   = 6;
            MAX_VISIBLE_PARAMS = 7;
        }
        
        // The group column never starts left of x = 110. inputStartX is at least 160 pixels right
        // of it. Example with centerX 300: leftColX = max(110, 50) = 110 and inputStartX =
        // max(270, 348) = 348.
        this.leftColX = Math.max(110, this.centerX - 250);
        this.inputStartX = Math.max(leftColX + 160, this.centerX + 48);
        this.labelRightAlignX = inputStartX - 8; 
        this.rowAreaLeft  = leftColX + 155;
        // Example with centerX 300: (300 - 30) * 0.85 = 229.5, which truncates to 229. That is
        // above the 160 floor, so the rows are 229 pixels wide.
        this.rowAreaWidth = Math.max(160, (int)((centerX - 30) * 0.85));
    }

    /**
     * Creates the nine dropdowns with their pick callbacks. The layout columns are not computed
     * here, so updateLayout must run before init for the widgets to be placed.
     */
    public AudiosPanel(Font font, int centerX, int contentY, Runnable requestRebuild) {
        this.font = font;
        this.centerX = centerX;
        this.contentY = contentY;
        this.requestRebuild = requestRebuild;

        // Add Parameter: a left click adds the key, or fills it across the group when it is only
        // partly applied. A right click removes the key and resets its value.
        addParamDropdown = new SearchableDropdownWidget(font, 140, 10, (selected, button) -> {
            // Saves before touching activeTrackParams. The rebuild at the end replaces every
            // EditBox, so text typed into a box would otherwise be lost.
            save();
            if (button == 0) {
                if (!activeTrackParams.contains(selected)) {
                    activeTrackParams.add(selected);
                    // The edit target is bulkProxy in bulk mode and the selected track otherwise.
                    AudioTrack targetToEdit = selectedTrackId == null ? bulkProxy : getTrackById(selectedTrackId);
                    // A freshly added interruptible or require_all_events param gets a value that
                    // trackHasParam counts as set: the global interruptible default, or mode 1.
                    // The new row then shows a real value instead of reading as unset.
                    if (selected.equals("interruptible") && targetToEdit.interruptible == null) targetToEdit.interruptible = MusicConfigManager.uniInterruptible;
                    if (selected.equals("require_all_events") && targetToEdit.requireAllEvents == 0) targetToEdit.requireAllEvents = 1;
                } else if (selectedTrackId == null && selectedGroupSig != null
                        && bulkParamCoverage.containsKey(selected)
                        && bulkParamCoverage.get(selected) < bulkGroupTotal
                        && groupedTracks.containsKey(selectedGroupSig)) {
                    //picking a param that already exists on *some* tracks in bulk mode
                    //fills all non-excluded tracks
                    Set<String> excluded = MusicConfigManager.EXCLUDED_BULK_TRACKS
                            .getOrDefault(selectedGroupSig, Collections.emptySet());
                    for (AudioTrack t : groupedTracks.get(selectedGroupSig)) {
                        if (!excluded.contains(t.fileName)) {
                            applyParamFromProxy(t, selected);
                        }
                    }
                    //recalculate coverage
                    int newCount = (int) groupedTracks.get(selectedGroupSig).stream()
                            .filter(t -> trackHasParam(t, selected)).count();
                    bulkParamCoverage.put(selected, newCount);
                }
            } else if (button == 1) {
                // Right click: removes the key from the visible list and resets its value on the
                // edit target.
                AudioTrack targetToEdit = selectedTrackId == null ? bulkProxy : getTrackById(selectedTrackId);
                activeTrackParams.remove(selected);
                //reset in all non-excluded tracks so that re-adding starts from a clean slate
                if (selectedTrackId == null && selectedGroupSig != null
                        && groupedTracks.containsKey(selectedGroupSig)) {
                    Set<String> excluded = MusicConfigManager.EXCLUDED_BULK_TRACKS
                            .getOrDefault(selectedGroupSig, Collections.emptySet());
                    for (AudioTrack t : groupedTracks.get(selectedGroupSig)) {
                        if (excluded.contains(t.fileName)) continue; // honour exclusion
                        resetTrackParamToDefault(t, selected);
                    }
                }
                // The proxy, or the selected track, is reset too. In bulk mode this keeps the
                // proxy's old value from being written back by a later save.
                resetTrackParamToDefault(targetToEdit, selected);
            }
            requestRebuild.run(); 
        });

        // Used only by the play_once button. A left click stores the chosen label under the key
        // that currentlyEditingValueParam names; the stored label is then passed to save.
        valueDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            save();
            if (button != 0) return;
            activeDropdownValues.put(currentlyEditingValueParam, selected);
            closeAllDropdowns();
            requestRebuild.run(); 
        });

        linkEventDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            // Entries look like "[TYPE] name", so everything up to and including the first "]" is
            // dropped. Example: "[BIOMES] forest" becomes "forest". An entry with no "]" gives
            // indexOf -1, so the whole string is kept.
            String cleanName = selected.substring(selected.indexOf("]") + 1).trim();
            EditBox wBox = activeBoxes.get("target_events");
            if (wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                // Splits the current box text on commas and drops blank entries. For example, "a,
                // ,b" becomes [a, b].
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                
                // A left click appends the name and a right click removes its first occurrence.
                // Only the box text changes here; the track's list is left untouched.
                if (button == 0) list.add(cleanName);
                else if (button == 1) list.remove(cleanName);
                
                // Writes the list back joined with ", ", which is the same format the box was
                // seeded with in init.
                wBox.setValue(String.join(", ", list));
            }
        });

        // Same as the target-event dropdown, but it edits the interrupt_whitelist box.
        whitelistDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            String cleanName = selected.substring(selected.indexOf("]") + 1).trim();
            EditBox wBox = activeBoxes.get("interrupt_whitelist");
            if (wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                
                if (button == 0) list.add(cleanName);
                else if (button == 1) list.remove(cleanName);
                
                wBox.setValue(String.join(", ", list));
            }
        });

        registerAudioDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            // Skips the placeholder entries the dropdown shows when there is nothing to pick.
            if (selected.equals("(No .ogg files found!)") || selected.equals("(No more options)")) return;
            String baseName = selected.trim();
            if (baseName.isEmpty()) return;
            
            String targetSignature = selectedGroupSig;
            String targetTrackId = selectedTrackId;
            
            // A right click unregisters a file. In group mode it removes the first group track
            // with that file name from both the group and LOADED_TRACKS.
            if (button == 1) {
                if (isRegisteringToGroup && targetSignature != null) {
                    List<AudioTrack> groupTracks = groupedTracks.get(targetSignature);
                    if (groupTracks != null) {
                        AudioTrack toRemove = null;
                        for (AudioTrack t : groupTracks) {
                            if (t.fileName.equals(baseName)) { toRemove = t; break; }
                        }
                        if (toRemove != null) {
                            MusicConfigManager.LOADED_TRACKS.remove(toRemove);
                            groupTracks.remove(toRemove);
                            // If the removed track was the one being edited, the panel falls back
                            // to bulk mode for the group.
                            if (toRemove.trackId.equals(targetTrackId)) {
                                selectedTrackId = null;
                            }
                        }
                    }
                } else {
                    //remove the first registered track using this file
                    AudioTrack toRemove = null;
                    for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                        if (t.fileName.equals(baseName)) { toRemove = t; break; }
                    }
                    if (toRemove != null) {
                        MusicConfigManager.LOADED_TRACKS.remove(toRemove);
                    }
                }
                return;
            }
            
            // Builds a track id no other loaded track uses. Example: if "battle" and "battle_1"
            // exist, the loop tries "battle", then "battle_1", then stops at "battle_2".
            String newId = baseName;
            int index = 1;
            while (getTrackById(newId) != null) {
                newId = baseName + "_" + index;
                index++;
            }
            
            // Starts from the default values, the same ones bulkProxy is constructed with.
            AudioTrack newTrack = new AudioTrack(newId, baseName, 1.0f, 100, 0, new ArrayList<>(), 0f, -1f, -1f, -1f, -1, -1f, -1f, 0, null, 0, new ArrayList<>());
            
            // In group mode the new track inherits every setting from the selected track, or from
            // bulkProxy in bulk mode. Copying the target events also gives it the group's
            // signature.
            if (isRegisteringToGroup && targetSignature != null) {
                AudioTrack sourceTrack = selectedTrackId == null ? bulkProxy : getTrackById(selectedTrackId);
                if (sourceTrack != null) {
                    newTrack.volume = sourceTrack.volume;
                    newTrack.weight = sourceTrack.weight;
                    newTrack.playBehavior = sourceTrack.playBehavior;
                    newTrack.interruptible = sourceTrack.interruptible;
                    newTrack.requireAllEvents = sourceTrack.requireAllEvents;
                    newTrack.loopStart = sourceTrack.loopStart;
                    newTrack.loopEnd = sourceTrack.loopEnd;
                    newTrack.startTime = sourceTrack.startTime;
                    newTrack.endTime = sourceTrack.endTime;
                    newTrack.startX = sourceTrack.startX;
                    newTrack.upgradeDelay = sourceTrack.upgradeDelay;
                    newTrack.upgradeFadeIn = sourceTrack.upgradeFadeIn;
                    newTrack.upgradeFadeOut = sourceTrack.upgradeFadeOut;
                    newTrack.breakthroughPriority = sourceTrack.breakthroughPriority;
                    newTrack.targetEvents.addAll(sourceTrack.targetEvents);
                    newTrack.allowedBiomes.addAll(sourceTrack.allowedBiomes);
                    // The interrupt whitelist is copied only when it is non-empty and differs from
                    // the global whitelist, so a track that only carries the global list does not
                    // pin it as its own.
                    if (!sourceTrack.interruptWhitelist.isEmpty() && !sourceTrack.interruptWhitelist.equals(MusicConfigManager.uniInterruptWhitelist)) {
                        newTrack.interruptWhitelist.addAll(sourceTrack.interruptWhitelist);
                    }
                }
                
                // Keeps the group sorted by file name, the same order init gives it, so the new
                // row appears where the next rebuild will place it.
                List<AudioTrack> grpAfterAdd = groupedTracks.computeIfAbsent(targetSignature, k -> new ArrayList<>());
                grpAfterAdd.add(newTrack);
                grpAfterAdd.sort(Comparator.comparing(t -> t.fileName));
            }
            
            MusicConfigManager.LOADED_TRACKS.add(newTrack);
            
            //In group-registration mode (+Add Track), keep the current group's signature
            //selected instead of recalculating it from newTrack, so the added track stays on-screen.
            if (isRegisteringToGroup && targetSignature != null) {
                selectedGroupSig = targetSignature;
                // Stays in bulk mode if bulk was active when the dropdown opened; otherwise the
                // new track is the one being edited.
                if (targetTrackId == null) {
                    selectedTrackId = null; 
                } else {
                    selectedTrackId = newId; 
                }
            } else {
                // Outside group mode the new track has no target events, so its signature is its
                // file name and it forms, or joins, the group with that name.
                selectedGroupSig = getGroupSignature(newTrack); 
                selectedTrackId = newId;
            }
            // In bulk mode selectedTrackId is null and getTrackById(null) returns null, so the
            // param list and coverage are rebuilt from the new track alone.
            populateActiveParams(getTrackById(selectedTrackId) == null ? newTrack : getTrackById(selectedTrackId));
        });

        // Same parsing as the event dropdowns, but options are used as they are, with no "[TYPE]"
        // prefix to strip. A left click also skips biomes already in the box.
        biomesDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            EditBox wBox = activeBoxes.get("biomes");
            if (wBox != null) {
                String current = wBox.getValue().trim();
                List<String> list = new ArrayList<>();
                if (!current.isEmpty()) list.addAll(Arrays.stream(current.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
                
                if (button == 0) {
                    if (!list.contains(selected)) list.add(selected);
                } else if (button == 1) {
                    list.remove(selected);
                }
                wBox.setValue(String.join(", ", list));
            }
        });

        //Duplicate params dropdown: button==0 adds, button==1 removes from copy list.
        //multiSelectMode lets the user pick several params before confirming.
        duplicateParamsDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            if (button == 0) {
                if (!duplicateParamsToCopy.contains(selected)) duplicateParamsToCopy.add(selected);
            } else if (button == 1) {
                duplicateParamsToCopy.remove(selected);
            }
        });
        duplicateParamsDropdown.multiSelectMode = true;

        //preview audio while the user hovers over a track in the Register Audio dropdown
        registerAudioDropdown.pausesBackgroundMusic = true;
        registerAudioDropdown.allowDuplicates = true;
        registerAudioDropdown.setHoverListener(hoveredTrackName -> {
            if (hoveredTrackName != null
                    && !hoveredTrackName.equals("(No .ogg files found!)")
                    && !hoveredTrackName.equals("(No more options)")) {
                AudioController.playHoverPreview(hoveredTrackName);
            } else {
                // Stops the preview when the hover ends or rests on a placeholder entry.
                AudioController.stopPreviewTrackOnly();
            }
        });

        trackSelectorDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            if (button != 0) return;
            save(); 
            selectedTrackId = selected;
            populateActiveParams(getTrackById(selectedTrackId));
            closeAllDropdowns();
            requestRebuild.run();
        });

        // Keys are file names, so tracks that share a file share their exclusion. A right click
        // excludes, any other button re-includes, and a set that becomes empty is removed from
        // EXCLUDED_BULK_TRACKS.
        excludedTracksDropdown = new SearchableDropdownWidget(font, 160, 10, (selected, button) -> {
            if (selectedGroupSig == null) return;
            Set<String> excl = MusicConfigManager.EXCLUDED_BULK_TRACKS.computeIfAbsent(selectedGroupSig, k -> new HashSet<>());

            if (button == 1) { 
                excl.add(selected); 
            } else { 
                excl.remove(selected); 
                if (excl.isEmpty()) MusicConfigManager.EXCLUDED_BULK_TRACKS.remove(selectedGroupSig);
            }
        });
    }

    /**
     * Grouping key. Tracks with no events group by file name; one event gives "[TRIGGERTYPE]
     * name", or "[UNKNOWN] name" if the event is not loaded; several events give "[MULTI EVENT]
     * (a, b)". The names are sorted first, so ["b","a"] and ["a","b"] land in the same group.
     */
    private String getGroupSignature(AudioTrack t) {
        if (t.targetEvents.isEmpty()) return t.fileName;
        if (t.targetEvents.size() == 1) {
            String evName = t.targetEvents.get(0);
            MusicEvent ev = MusicConfigManager.LOADED_EVENTS.get(evName);
            if (ev != null) return "[" + ev.triggerType.toUpperCase() + "] " + evName;
            return "[UNKNOWN] " + evName;
        } else {
            List<String> sorted = new ArrayList<>(t.targetEvents);
            Collections.sort(sorted);
            return "[MULTI EVENT] (" + String.join(", ", sorted) + ")";
        }
    }

    //used by the priority sort and the group list info labels.
    private int getGroupEventPriority(String gSig) {
        // Returns -999 for a missing, empty or unlinked group, which puts such groups last in the
        // descending priority sort.
        List<AudioTrack> tracks = groupedTracks.get(gSig);
        if (tracks == null || tracks.isEmpty()) return -999;
        AudioTrack first = tracks.get(0);
        if (first.targetEvents.isEmpty()) return -999; // unlinked = sentinel
        int highestPri = -999;
        // Only the first track is read, since the signature, and so the group, is derived from the
        // event list. Example: events with priorities 5 and 12 give 12. If none of the events is
        // loaded the result is 0 rather than -999.
        for (String evName : first.targetEvents) {
            MusicEvent ev = MusicConfigManager.LOADED_EVENTS.get(evName);
            if (ev != null && ev.priority > highestPri) highestPri = ev.priority;
        }
        return highestPri == -999 ? 0 : highestPri;
    }

    /**
     * Filters the group keys by the saved query, sorts them by savedSortMode, then clamps the list
     * scroll. A group matches if the query appears, ignoring case, in its signature or in any
     * track's file name or id; an empty query matches all.
     */
    private void updateFilteredGroups() {
        String query = savedSearchQuery.toLowerCase();
        cachedFilteredGroups = groupedTracks.keySet().stream().filter(gSig -> {
            if (gSig.toLowerCase().contains(query)) return true;
            for (AudioTrack t : groupedTracks.get(gSig)) {
                if (t.fileName.toLowerCase().contains(query) || t.trackId.toLowerCase().contains(query)) return true;
            }
            return false;
        }).collect(Collectors.toList());

        if (savedSortMode == 0) {
            cachedFilteredGroups.sort(String.CASE_INSENSITIVE_ORDER);
        } else if (savedSortMode == 1) {

            // Highest priority first. List.sort is stable, so groups with equal priority keep the
            // natural key order from the TreeMap.
            cachedFilteredGroups.sort((g1, g2) -> Integer.compare(getGroupEventPriority(g2), getGroupEventPriority(g1)));
        } else if (savedSortMode == 2) {
            //Pin the unlinked groups (no targetEvents) to the top, then sort alphabetically
            cachedFilteredGroups.sort((g1, g2) -> {
                boolean u1 = groupedTracks.get(g1).isEmpty()
                        || groupedTracks.get(g1).get(0).targetEvents.isEmpty();
                boolean u2 = groupedTracks.get(g2).isEmpty()
                        || groupedTracks.get(g2).get(0).targetEvents.isEmpty();
                if (u1 && !u2) return -1;   // unlinked always first
                if (!u1 && u2) return  1;
                return String.CASE_INSENSITIVE_ORDER.compare(g1, g2);
            });
        } else if (savedSortMode == 3) {
            // Larger groups first; groups of equal size are ordered A-Z ignoring case.
            cachedFilteredGroups.sort((g1, g2) -> {
                int s1 = groupedTracks.get(g1).size();
                int s2 = groupedTracks.get(g2).size();
                if (s1 != s2) return Integer.compare(s2, s1); 
                return String.CASE_INSENSITIVE_ORDER.compare(g1, g2); 
            });
        }

        // Keeps the offset in range after filtering. Example: with 12 matches and 10 visible the
        // offset is capped at 2; with 5 matches it becomes 0.
        int maxOffset = Math.max(0, cachedFilteredGroups.size() - MAX_VISIBLE_TRACKS);
        if (trackListScrollOffset > maxOffset) trackListScrollOffset = maxOffset;
    }

    //identify which params ALL tracks share (same value) and pre-fill the bulk proxy with them.
    //params set on only some tracks are added afterwards with their coverage count,
    //using the first such track's value.
    private void populateBulkProxy(List<AudioTrack> group) {
        // Single-track state is replaced. With a null or empty group, the total becomes 0 and the
        // method returns with bulkProxy left as it was.
        activeTrackParams.clear();
        bulkParamCoverage.clear();
        bulkGroupTotal = (group == null) ? 0 : group.size();
        if (group == null || group.isEmpty()) return;

        //reset proxy to defaults first
        bulkProxy.volume            = 1.0f;
        bulkProxy.weight            = 100;
        bulkProxy.playBehavior      = 0;
        bulkProxy.interruptible     = null;
        bulkProxy.requireAllEvents  = 0;
        bulkProxy.loopStart         = -1f;
        bulkProxy.loopEnd           = -1f;
        bulkProxy.startTime         = -1f;
        bulkProxy.endTime           = -1f;
        bulkProxy.startX            = -1;
        bulkProxy.upgradeDelay      = 0f;
        bulkProxy.upgradeFadeIn     = -1f;
        bulkProxy.upgradeFadeOut    = -1f;
        bulkProxy.breakthroughPriority = MusicConfigManager.uniBreakthroughPriority;
        bulkProxy.interruptWhitelist.clear();
        bulkProxy.targetEvents.clear();
        bulkProxy.allowedBiomes.clear();

        AudioTrack first = group.get(0);

        // A param is shared when EVERY track has the same value as track[0].
        // For list-type params (targetEvents, interruptWhitelist, allowedBiomes) we compare contents.
        boolean sameVol     = true, sameWeight    = true,  samePlay    = true, sameInt  = true;
        boolean sameReq     = true, sameLoop      = true,  sameStart   = true;
        boolean sameEnd     = true, sameStartX    = true,  sameUpD    = true, sameUpFI = true, sameUpFO = true;
        boolean sameBP = true, sameEvts = true, sameWL = true, sameBiomes = true;

        // One pass over the group clears a flag as soon as any track differs from the first track.
        for (AudioTrack t : group) {
            if (t.volume          != first.volume)          sameVol     = false;
            if (t.weight          != first.weight)          sameWeight   = false;
            if (t.playBehavior    != first.playBehavior)    samePlay     = false;
            if (!Objects.equals(t.interruptible, first.interruptible)) sameInt = false;
            if (t.requireAllEvents!= first.requireAllEvents)sameReq      = false;
            // Both loop markers share one flag. If every track has loopStart 10 but loopEnd
            // varies, loop_start is not added by the shared-value step and is picked up by the
            // coverage pass below instead.
            if (t.loopStart       != first.loopStart
             || t.loopEnd         != first.loopEnd)         sameLoop     = false;
            if (t.startTime       != first.startTime)       sameStart    = false;
            if (t.endTime         != first.endTime)         sameEnd      = false;
            if (t.startX          != first.startX)          sameStartX   = false;
            if (t.upgradeDelay    != first.upgradeDelay)    sameUpD     = false;
            if (t.upgradeFadeIn   != first.upgradeFadeIn)   sameUpFI    = false;
            if (t.upgradeFadeOut  != first.upgradeFadeOut)  sameUpFO    = false;
            if (t.breakthroughPriority != first.breakthroughPriority) sameBP = false;
            // Lists are compared by size and containment, so order does not matter: ["a","b"]
            // counts as the same as ["b","a"].
            if (t.targetEvents.size() != first.targetEvents.size()
             || !t.targetEvents.containsAll(first.targetEvents))  sameEvts  = false;
            if (t.interruptWhitelist.size() != first.interruptWhitelist.size()
             || !t.interruptWhitelist.containsAll(first.interruptWhitelist)) sameWL = false;
            if (t.allowedBiomes.size() != first.allowedBiomes.size()
             || !t.allowedBiomes.containsAll(first.allowedBiomes)) sameBiomes = false;
        }

        // A shared value is copied only if it differs from the default, and its coverage is the
        // full group size. A value all tracks share at its default is not listed at all.
        if (sameVol    && first.volume          != 1.0f)  { bulkProxy.volume = first.volume;              activeTrackParams.add("volume");                bulkParamCoverage.put("volume",                 group.size()); }
        if (sameWeight  && first.weight          != 100)   { bulkProxy.weight = first.weight;              activeTrackParams.add("weight");                bulkParamCoverage.put("weight",                 group.size()); }
        if (samePlay   && first.playBehavior    != 0)     { bulkProxy.playBehavior = first.playBehavior;  activeTrackParams.add("play_once");             bulkParamCoverage.put("play_once",              group.size()); }
        if (sameInt     && first.interruptible   != null)  { bulkProxy.interruptible = first.interruptible; activeTrackParams.add("interruptible");          bulkParamCoverage.put("interruptible",          group.size()); }
        if (sameReq    && first.requireAllEvents != 0)     { bulkProxy.requireAllEvents = first.requireAllEvents; activeTrackParams.add("require_all_events"); bulkParamCoverage.put("require_all_events",   group.size()); }
        if (sameLoop   && first.loopStart       != -1f)    { bulkProxy.loopStart = first.loopStart;      activeTrackParams.add("loop_start");            bulkParamCoverage.put("loop_start",             group.size()); }
        if (sameLoop   && first.loopEnd         != -1f)    { bulkProxy.loopEnd = first.loopEnd;          activeTrackParams.add("loop_end");              bulkParamCoverage.put("loop_end",               group.size()); }
        if (sameStart  && first.startTime       > 0f)      { bulkProxy.startTime = first.startTime;      activeTrackParams.add("start_time");            bulkParamCoverage.put("start_time",             group.size()); }
        if (sameEnd    && first.endTime         > 0f)      { bulkProxy.endTime = first.endTime;          activeTrackParams.add("end_time");              bulkParamCoverage.put("end_time",               group.size()); }
        if (sameStartX && first.startX           != -1)     { bulkProxy.startX = first.startX;            activeTrackParams.add("start_x");               bulkParamCoverage.put("start_x",                group.size()); }
        if (sameUpD    && first.upgradeDelay     > 0f)      { bulkProxy.upgradeDelay = first.upgradeDelay;activeTrackParams.add("upgrade_delay");         bulkParamCoverage.put("upgrade_delay",          group.size()); }
        if (sameUpFI   && first.upgradeFadeIn    != -1f)    { bulkProxy.upgradeFadeIn = first.upgradeFadeIn; activeTrackParams.add("upgrade_fade_in");   bulkParamCoverage.put("upgrade_fade_in",         group.size()); }
        if (sameUpFO   && first.upgradeFadeOut   != -1f)    { bulkProxy.upgradeFadeOut = first.upgradeFadeOut; activeTrackParams.add("upgrade_fade_out"); bulkParamCoverage.put("upgrade_fade_out",        group.size()); }
        if (sameBP     && first.breakthroughPriority != MusicConfigManager.uniBreakthroughPriority) { bulkProxy.breakthroughPriority = first.breakthroughPriority; activeTrackParams.add("breakthrough_priority"); bulkParamCoverage.put("breakthrough_priority", group.size()); }
        if (sameBiomes && !first.allowedBiomes.isEmpty())   { bulkProxy.allowedBiomes.addAll(first.allowedBiomes); activeTrackParams.add("biomes");         bulkParamCoverage.put("biomes",                 group.size()); }
        if (sameEvts   && !first.targetEvents.isEmpty())    { bulkProxy.targetEvents.addAll(first.targetEvents);  activeTrackParams.add("target_events"); bulkParamCoverage.put("target_events",       group.size()); }
        if (sameWL     && !first.interruptWhitelist.isEmpty()) { bulkProxy.interruptWhitelist.addAll(first.interruptWhitelist); activeTrackParams.add("interrupt_whitelist"); bulkParamCoverage.put("interrupt_whitelist", group.size()); }

        //also check coverage for params NOT already added in this pass.
        for (String param : AUDIO_PARAMS) {
            if (activeTrackParams.contains(param)) continue; // already added via shared-value path above
            AudioTrack firstWithParam = null;
            int count = 0;
            for (AudioTrack t : group) {
                if (trackHasParam(t, param)) { count++; if (firstWithParam == null) firstWithParam = t; }
            }
            if (count > 0) {
                activeTrackParams.add(param);
                bulkParamCoverage.put(param, count);
                //copy the first track's actual value into bulkProxy so the save
                //has a real value to write instead of the proxy's defaults.
                copyParamToBulkProxy(firstWithParam, param);
            }
        }

        //always seed the play_once label
        activeDropdownValues.put("play_once", AudioSaver.getPlayOnceLabel(bulkProxy.playBehavior));
    }

    //Per-track param present-check for coverage counting in bulk mode.
    private boolean trackHasParam(AudioTrack t, String param) {
        // A param counts as set when it differs from its default: volume 1.0, weight 100, the -1
        // markers for the loop, fades and start_x, 0 for play behaviour, require mode and upgrade
        // delay, a null interruptible, and the global breakthrough priority. Unknown keys return
        // false.
        switch (param) {
            case "volume":              return t.volume != 1.0f;
            case "weight":              return t.weight != 100;
            case "play_once":           return t.playBehavior != 0;
            case "interruptible":       return t.interruptible != null;
            case "require_all_events":  return t.requireAllEvents != 0;
            case "loop_start":          return t.loopStart != -1f;
            case "loop_end":            return t.loopEnd != -1f;
            // Start and end times use a greater-than-zero check, so both 0 and -1 read as unset.
            case "start_time":          return t.startTime > 0f;
            case "end_time":            return t.endTime > 0f;
            case "start_x":             return t.startX != -1;
            case "upgrade_delay":       return t.upgradeDelay != 0f;
            case "upgrade_fade_in":     return t.upgradeFadeIn != -1f;
            case "upgrade_fade_out":    return t.upgradeFadeOut != -1f;
            case "breakthrough_priority": return t.breakthroughPriority != MusicConfigManager.uniBreakthroughPriority;
            // The whitelist counts as set only when it differs from the global whitelist, so an
            // empty list that differs from a non-empty global one still counts as set.
            case "interrupt_whitelist": return t.interruptWhitelist != null && !t.interruptWhitelist.equals(MusicConfigManager.uniInterruptWhitelist);
            case "target_events":       return t.targetEvents != null && !t.targetEvents.isEmpty();
            case "biomes":              return t.allowedBiomes != null && !t.allowedBiomes.isEmpty();
            default: return false;
        }
    }

    //returns true when a param is present on some but not all non-excluded tracks.
    //Gates the [→] fill button and the partial entries of the Add Parameter dropdown.
    //Returns false in single-track mode and for fully applied or unset params.
    private boolean isActionablePartial(String param) {
        if (selectedTrackId != null || bulkGroupTotal <= 1) return false;
        if (!bulkParamCoverage.containsKey(param)) return false; // unset everywhere
        if (bulkParamCoverage.get(param) >= bulkGroupTotal) return false; // fully applied
        if (selectedGroupSig == null || !groupedTracks.containsKey(selectedGroupSig)) return false;
        // Coverage counts excluded tracks, so this recounts using non-excluded tracks only.
        // Example: 5 tracks with 3 covered and 2 excluded, both excluded lacking the param. All 3
        // non-excluded tracks have it, so nothing is left to fill and the result is false.
        Set<String> excl = MusicConfigManager.EXCLUDED_BULK_TRACKS
                .getOrDefault(selectedGroupSig, Collections.emptySet());
        List<AudioTrack> grp = groupedTracks.get(selectedGroupSig);
        long nonExclWithParam = grp.stream()
                .filter(t -> !excl.contains(t.fileName) && trackHasParam(t, param)).count();
        long totalNonExcl = grp.stream().filter(t -> !excl.contains(t.fileName)).count();
        return nonExclWithParam < totalNonExcl;
    }

    //copy a single param's value from source track into the bulkProxy slot.
    //populateBulkProxy's shared-value path does this for params that are identical
    //across all tracks; this fills in the same role for partial params
    //so the save has a real value to write instead of falling back to defaults.
    private void copyParamToBulkProxy(AudioTrack src, String param) {
        // Does nothing for an unknown key. List params replace the proxy's list contents instead
        // of the list object, so the proxy never holds the source track's list.
        switch (param) {
            case "volume":               bulkProxy.volume                = src.volume; break;
            case "weight":               bulkProxy.weight                = src.weight; break;
            // The play_once label is refreshed with the value, since the button shows the label
            // from activeDropdownValues before the proxy's own value.
            case "play_once":            bulkProxy.playBehavior          = src.playBehavior;
                activeDropdownValues.put("play_once", AudioSaver.getPlayOnceLabel(src.playBehavior)); break;
            case "interruptible":        bulkProxy.interruptible         = src.interruptible; break;
            case "require_all_events":   bulkProxy.requireAllEvents      = src.requireAllEvents; break;
            case "loop_start":           bulkProxy.loopStart             = src.loopStart; break;
            case "loop_end":             bulkProxy.loopEnd               = src.loopEnd; break;
            case "start_time":           bulkProxy.startTime             = src.startTime; break;
            case "end_time":             bulkProxy.endTime               = src.endTime; break;
            case "start_x":              bulkProxy.startX                = src.startX; break;
            case "upgrade_delay":        bulkProxy.upgradeDelay          = src.upgradeDelay; break;
            case "upgrade_fade_in":      bulkProxy.upgradeFadeIn         = src.upgradeFadeIn; break;
            case "upgrade_fade_out":     bulkProxy.upgradeFadeOut        = src.upgradeFadeOut; break;
            case "breakthrough_priority":bulkProxy.breakthroughPriority  = src.breakthroughPriority; break;
            case "interrupt_whitelist":
                bulkProxy.interruptWhitelist.clear();
                bulkProxy.interruptWhitelist.addAll(src.interruptWhitelist); break;
            case "target_events":
                bulkProxy.targetEvents.clear();
                bulkProxy.targetEvents.addAll(src.targetEvents); break;
            case "biomes":
                bulkProxy.allowedBiomes.clear();
                bulkProxy.allowedBiomes.addAll(src.allowedBiomes); break;
        }
    }

    //[→] button: copies bulkProxy's current value for {@code param} into every non-excluded track in the group.
    private Button buildFillButton(String param, int currentY, int btnX) {
        // Computed when the button is built, for the tooltip only. Example: a group of 6 with 2
        // excluded file names shows "Apply to all 4". Both counts come from sizes, not from
        // matching names to tracks.
        Set<String> excluded = MusicConfigManager.EXCLUDED_BULK_TRACKS
                .getOrDefault(selectedGroupSig, Collections.emptySet());
        int nonExclCount = (selectedGroupSig != null && groupedTracks.containsKey(selectedGroupSig))
                ? groupedTracks.get(selectedGroupSig).size() - excluded.size() : 0;
        Button fillBtn = Button.builder(
            Component.literal("\u00a7a\u2192"),
            b -> {
                // The exclusion set is read again when the button is clicked, so exclusions
                // changed after the build are respected. Coverage is then recounted over the whole
                // group.
                if (selectedGroupSig != null && groupedTracks.containsKey(selectedGroupSig)) {
                    Set<String> excl = MusicConfigManager.EXCLUDED_BULK_TRACKS
                        .getOrDefault(selectedGroupSig, Collections.emptySet());
                    for (AudioTrack t : groupedTracks.get(selectedGroupSig)) {
                        if (!excl.contains(t.fileName)) {
                            applyParamFromProxy(t, param);
                        }
                    }
                    //refresh coverage count so [n/N] reflects the new state
                    int newCount = (int) groupedTracks.get(selectedGroupSig).stream()
                        .filter(t -> trackHasParam(t, param)).count();
                    bulkParamCoverage.put(param, newCount);
                    requestRebuild.run();
                }
            }
        ).bounds(btnX, currentY, 20, 20).build();
        fillBtn.setTooltip(Tooltip.create(
            Component.literal("\u00a7aApply to all " + nonExclCount + " non-excluded tracks."))
        );
        return fillBtn;
    }

    //copy one param's value from bulkProxy directly into dst.
    //Used by the fill-all logic ([→] button and Add Parameter fill-all).
    private void applyParamFromProxy(AudioTrack dst, String param) {
        // Mirror of copyParamToBulkProxy in the other direction. List params are copied element by
        // element into the track's own list, so no track ends up holding the proxy's list object.
        switch (param) {
            case "volume":               dst.volume              = bulkProxy.volume; break;
            case "weight":               dst.weight              = bulkProxy.weight; break;
            case "play_once":            dst.playBehavior         = bulkProxy.playBehavior; break;
            case "interruptible":        dst.interruptible        = bulkProxy.interruptible; break;
            case "require_all_events":   dst.requireAllEvents      = bulkProxy.requireAllEvents; break;
            case "loop_start":           dst.loopStart              = bulkProxy.loopStart; break;
            case "loop_end":             dst.loopEnd                = bulkProxy.loopEnd; break;
            case "start_time":           dst.startTime             = bulkProxy.startTime; break;
            case "end_time":             dst.endTime               = bulkProxy.endTime; break;
            case "start_x":              dst.startX                = bulkProxy.startX; break;
            case "upgrade_delay":        dst.upgradeDelay          = bulkProxy.upgradeDelay; break;
            case "upgrade_fade_in":      dst.upgradeFadeIn          = bulkProxy.upgradeFadeIn; break;
            case "upgrade_fade_out":     dst.upgradeFadeOut         = bulkProxy.upgradeFadeOut; break;
            case "breakthrough_priority":dst.breakthroughPriority   = bulkProxy.breakthroughPriority; break;
            case "interrupt_whitelist":
                dst.interruptWhitelist.clear();
                dst.interruptWhitelist.addAll(bulkProxy.interruptWhitelist); break;
            case "target_events":
                dst.targetEvents.clear();
                dst.targetEvents.addAll(bulkProxy.targetEvents); break;
            case "biomes":
                dst.allowedBiomes.clear();
                dst.allowedBiomes.addAll(bulkProxy.allowedBiomes); break;
        }
    }

    /**
     * Rebuilds every widget from current state and hands each one to addWidgetCallback. It either
     * builds the folder picker and returns, or builds the group list plus, for a selected group,
     * its track rows, param editors and action buttons. The search boxes of all dropdowns are
     * added at the end of the normal path.
     */
    public void init(Consumer<Object> addWidgetCallback) {
        // Widgets from the previous build are dropped; only the lazily created search boxes and
        // the dropdowns survive.
        activeBoxes.clear();
        groupedTracks.clear();
        hideableWidgets.clear();
        dupConfirmBtnBounds = null;
        dupCancelBtnBounds  = null;
        
        // groupedTracks is rebuilt from LOADED_TRACKS on every call, so removals done elsewhere
        // show up here.
        for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
            String sig = getGroupSignature(t);
            groupedTracks.computeIfAbsent(sig, k -> new ArrayList<>()).add(t);
        }

        // Each group is sorted by file name, which fixes the row order and the track whose values
        // represent the group.
        for (List<AudioTrack> grpList : groupedTracks.values()) {
            grpList.sort(Comparator.comparing(t -> t.fileName));
        }

        // The selected group can disappear after a delete, or after an edit that changes a track's
        // signature; in that case all selection state is cleared.
        if (selectedGroupSig != null && !groupedTracks.containsKey(selectedGroupSig)) {
            selectedGroupSig = null;
            selectedTrackId = null;
            bulkSectionExpanded = false;
            trackRowScrollOffset = 0;
            activeTrackParams.clear();
        }

        // Folder picker mode: shows a search box, one button per matching folder, and Cancel, then
        // returns without building the normal panel.
        if (isCreatingNewTrack) {
            Map<String, List<String>> folderMap = AudioScanner.getAvailableOggFilesByFolder();
            List<String> allFolders = new ArrayList<>();
            // "[ALL FOLDERS]" always comes first, then the two fixed folder keys if present, then
            // the remaining keys in the map's own order.
            allFolders.add("[ALL FOLDERS]");
            if (folderMap.containsKey("[audios]")) allFolders.add("[audios]");
            if (folderMap.containsKey("[Game & Mod Music]")) allFolders.add("[Game & Mod Music]");
            for (String k : folderMap.keySet()) {
                if (!k.equals("[audios]") && !k.equals("[Game & Mod Music]")) allFolders.add(k);
            }
            
            // Folder filtering ignores case and matches anywhere in the name, so an empty query
            // keeps every folder.
            List<String> filteredFolders = allFolders.stream().filter(f -> f.toLowerCase().contains(folderSearchQuery.toLowerCase())).collect(Collectors.toList());

            // Clamp example: 9 matching folders with 6 visible allow offsets 0 to 3.
            int maxOffset = Math.max(0, filteredFolders.size() - MAX_VISIBLE_FOLDERS);
            if (folderScrollOffset > maxOffset) folderScrollOffset = maxOffset;

            // At the clamped offset this count never exceeds the number of folders still left to
            // show.
            int visibleCount = Math.min(MAX_VISIBLE_FOLDERS, filteredFolders.size() - folderScrollOffset);

            int startY = contentY + 45; 

            if (folderSearchBox == null) {
                folderSearchBox = new EditBox(font, centerX - 80, contentY + 20, 160, 16, Component.literal("Search Folders..."));
                // Each keystroke stores the query, jumps back to the top of the list and rebuilds.
                folderSearchBox.setResponder(s -> { folderSearchQuery = s; folderScrollOffset = 0; requestRebuild.run(); });
            } else {
                folderSearchBox.setX(centerX - 80); folderSearchBox.setY(contentY + 20);
            }
            addWidgetCallback.accept(folderSearchBox);

            int btnY = startY;
            for (int i = 0; i < visibleCount; i++) {
                String folderName = filteredFolders.get(i + folderScrollOffset);
                // Opens the register dropdown with the folder's files. Every loaded track's file
                // name is passed as already used, together with a map from file name to the events
                // of the tracks that use it.
                Button fBtn = Button.builder(Component.literal("Folder: " + folderName), b -> {
                    List<String> filesInFolder = folderName.equals("[ALL FOLDERS]") ? AudioScanner.getAllAvailableOggFiles() : folderMap.get(folderName);
                    List<String> globallyUsed = new ArrayList<>();
                    Map<String, List<String>> trackUsageMap = new HashMap<>();
                    for(AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                        globallyUsed.add(t.fileName);
                        if (t.targetEvents != null && !t.targetEvents.isEmpty()) {
                            trackUsageMap.computeIfAbsent(t.fileName, k -> new ArrayList<>()).addAll(t.targetEvents);
                        }
                    }
                    
                    // Opens just under the clicked button. The group argument is null, since this
                    // path registers a track outside any group.
                    registerAudioDropdown.open("REGISTER_AUDIO", centerX - 80, b.getY() + 20, filesInFolder, globallyUsed, true, trackUsageMap, null);
                }).bounds(centerX - 80, btnY, 160, 20).build();
                addWidgetCallback.accept(fBtn);
                btnY += 22; 
            }
            
            // Cancel leaves folder mode and clears the folder query. The search box text itself is
            // cleared by the Register Audio button.
            btnCancelTrack = Button.builder(Component.literal("§cCancel"), b -> { 
                isCreatingNewTrack = false; 
                folderSearchQuery = "";
                closeAllDropdowns(); 
                requestRebuild.run(); 
            }).bounds(centerX - 40, btnY + 5, 80, 20).build();
            addWidgetCallback.accept(btnCancelTrack);
            
            // Only the register dropdown's search box is added here, because the folder picker
            // opens no other dropdown.
            addWidgetCallback.accept(registerAudioDropdown.searchBox);
            return;
        }

        // Normal mode: the left column stacks the Register button, search box and sort buttons,
        // followed by the group list at contentY + 83.
        int listY = contentY;
        // Enters folder mode outside any group. The folder query, its scroll and its box text are
        // reset so the picker opens unfiltered.
        Button btnCreateNew = Button.builder(Component.literal("§a[+] Register Audio"), b -> { 
            isCreatingNewTrack = true; 
            isRegisteringToGroup = false; 
            folderSearchQuery = ""; 
            folderScrollOffset = 0;
            if (folderSearchBox != null) folderSearchBox.setValue("");
            closeAllDropdowns(); 
            requestRebuild.run(); 
        }).bounds(leftColX, listY, 130, 20).build();
        addWidgetCallback.accept(btnCreateNew);
        listY += 25; 

        if (searchBox == null) {
            searchBox = new EditBox(font, leftColX, listY, 130, 16, Component.literal("Search..."));
            searchBox.setMaxLength(50);
            searchBox.setValue(savedSearchQuery);
            // Typing resets the list scroll and asks render to refocus the box after the rebuild.
            searchBox.setResponder(s -> { savedSearchQuery = s; trackListScrollOffset = 0; shouldFocusSearchBox = true; requestRebuild.run(); });
        } else {
            searchBox.setX(leftColX); searchBox.setY(listY);
        }
        addWidgetCallback.accept(searchBox);
        hideableWidgets.add(searchBox);
        listY += 20;

        // The button for the active sort mode is disabled, which also marks the current choice.
        Button btnSortAZ = Button.builder(Component.literal("A-Z"), b -> { savedSortMode = 0; requestRebuild.run(); }).bounds(leftColX, listY, 63, 16).build();
        btnSortAZ.active = (savedSortMode != 0);
        addWidgetCallback.accept(btnSortAZ);
        hideableWidgets.add(btnSortAZ);

        Button btnSortPri = Button.builder(Component.literal("Priority"), b -> { savedSortMode = 1; requestRebuild.run(); }).bounds(leftColX + 67, listY, 63, 16).build();
        btnSortPri.active = (savedSortMode != 1);
        addWidgetCallback.accept(btnSortPri);
        hideableWidgets.add(btnSortPri);

        listY += 18;

        Button btnSortUnlinked = Button.builder(Component.literal("Unlinked"), b -> { savedSortMode = 2; requestRebuild.run(); }).bounds(leftColX, listY, 63, 16).build();
        btnSortUnlinked.active = (savedSortMode != 2);
        addWidgetCallback.accept(btnSortUnlinked);
        hideableWidgets.add(btnSortUnlinked);

        Button btnSortSize = Button.builder(Component.literal("Size"), b -> { savedSortMode = 3; requestRebuild.run(); }).bounds(leftColX + 67, listY, 63, 16).build();
        btnSortSize.active = (savedSortMode != 3);
        addWidgetCallback.accept(btnSortSize);
        hideableWidgets.add(btnSortSize);

        listY += 20;

        // Must run before the list loop, since the loop reads cachedFilteredGroups and the clamped
        // scroll offset.
        updateFilteredGroups(); 

        for (int i = 0; i < Math.min(MAX_VISIBLE_TRACKS, cachedFilteredGroups.size() - trackListScrollOffset); i++) {
            String gSig = cachedFilteredGroups.get(i + trackListScrollOffset);
            // Selecting a group saves the old edits and starts in collapsed bulk state. The
            // selection code further down then opens a single-track group directly on its track,
            // or expands bulk mode for a larger group.
            Button btn = Button.builder(Component.literal(gSig), b -> {
                save(); 
                selectedGroupSig = gSig;
                selectedTrackId = null; 
                bulkSectionExpanded = false;
                trackRowScrollOffset = 0;
                List<AudioTrack> tracksInGroup = groupedTracks.get(gSig);
                if (tracksInGroup != null && !tracksInGroup.isEmpty()) populateBulkProxy(tracksInGroup);
                rightPanelScrollOffset = 0;
                requestRebuild.run();
            }).bounds(leftColX, listY, 130, 20).build();
            
            // The selected group's button is disabled so it stands out and cannot be clicked
            // again.
            if (gSig.equals(selectedGroupSig)) btn.active = false;
            addWidgetCallback.accept(btn);
            listY += 22;
        }

        if (selectedGroupSig != null) {
            List<AudioTrack> group = groupedTracks.getOrDefault(selectedGroupSig, new ArrayList<>());
            // A selected key whose group is empty clears the selection and stops the build here.
            if (group.isEmpty()) { selectedGroupSig = null; return; }

            //Guard: if selectedTrackId no longer exists, fall back to bulk mode rather
            //than leaving the panel with an unresolvable ID and empty right-side content.
            if (selectedTrackId != null && getTrackById(selectedTrackId) == null) {
                selectedTrackId = null;
                populateBulkProxy(group);
                bulkSectionExpanded = true;
            }

            // Auto-selection: a group with one track is edited directly, while a larger group with
            // nothing chosen opens in bulk mode.
            if (selectedTrackId == null && !bulkSectionExpanded) {
                if (group.size() == 1) {
                    selectedTrackId = group.get(0).trackId;
                    populateActiveParams(group.get(0));
                } else {
                    bulkSectionExpanded = true;
                    populateBulkProxy(group); // updates activeTrackParams and coverage
                }
            }

            // In bulk mode the param widgets read and write bulkProxy; otherwise they use the
            // selected track.
            AudioTrack targetToEdit = selectedTrackId != null ? getTrackById(selectedTrackId) : bulkProxy;

            //only show +Add Track when the group is event-linked.
            if (!group.get(0).targetEvents.isEmpty()) {
                Button btnRegisterToGroup = Button.builder(Component.literal("§a[+] Add Track"), b -> { 
                    isRegisteringToGroup = true;
                    List<String> availableFiles = AudioScanner.getAllAvailableOggFiles();
                    List<String> usedInGroup = group.stream().map(t -> t.fileName).collect(Collectors.toList());
                    Map<String, List<String>> trackUsageMap = new HashMap<>();
                    for(AudioTrack t : MusicConfigManager.LOADED_TRACKS) {
                        if (t.targetEvents != null && !t.targetEvents.isEmpty()) {
                            trackUsageMap.computeIfAbsent(t.fileName, k -> new ArrayList<>()).addAll(t.targetEvents);
                        }
                    }
                    // Opens near the right side. File names already in the group are passed as
                    // used, along with the group signature.
                    registerAudioDropdown.open("REGISTER_AUDIO", centerX + 60, contentY + 10, availableFiles, usedInGroup, true, trackUsageMap, selectedGroupSig);
                }).bounds(rowAreaLeft + rowAreaWidth - 82, contentY - 25, 80, 16).build();
                addWidgetCallback.accept(btnRegisterToGroup);
                hideableWidgets.add(btnRegisterToGroup);
            }

            // Track rows start just above contentY; each row is 18 pixels tall.
            int rowListY = contentY - 5;
            boolean hasBulkRow = group.size() > 1;
            //logical index 0 = bulk row (if present), then the tracks.
            int totalRows = (hasBulkRow ? 1 : 0) + group.size();
            // Example: 9 tracks plus the bulk row is 10 rows; with 6 visible the offset runs from
            // 0 to 4.
            int maxRowScroll = Math.max(0, totalRows - MAX_VISIBLE_ROWS);
            if (trackRowScrollOffset > maxRowScroll) trackRowScrollOffset = maxRowScroll;
            if (trackRowScrollOffset < 0) trackRowScrollOffset = 0;

            int visibleRowCount = 0;
            int logicalRowIndex = 0; //counts all rows including bulk

            //bulk row
            if (hasBulkRow) {
                // A row is built only when its logical index is at or past the scroll offset and
                // the visible count is below the limit. The index still advances for skipped rows.
                if (logicalRowIndex >= trackRowScrollOffset && visibleRowCount < MAX_VISIBLE_ROWS) {
                    // The arrow shows expanded only while bulk is open and no single track is
                    // selected.
                    String bulkArrow = (bulkSectionExpanded && selectedTrackId == null) ? "§e▼" : "§8▶";
                    String bulkLabel = bulkArrow + " §7BULK EDIT §8[" + group.size() + " tracks]";
                    // Toggles bulk mode. Opening it drops the single-track selection and reloads
                    // the proxy from the group; closing it only collapses the section.
                    Button btnBulkRow = Button.builder(Component.literal(bulkLabel), b -> {
                        save();
                        if (bulkSectionExpanded && selectedTrackId == null) {
                            bulkSectionExpanded = false;
                        } else {
                            bulkSectionExpanded = true;
                            selectedTrackId = null;
                            populateBulkProxy(group);
                        }
                        closeAllDropdowns();
                        requestRebuild.run();
                    }).bounds(rowAreaLeft, rowListY, rowAreaWidth, 16).build();
                    addWidgetCallback.accept(btnBulkRow);
                    hideableWidgets.add(btnBulkRow);
                    rowListY += 18;
                    visibleRowCount++;
                }
                logicalRowIndex++;
            }

            // One row per track, in the group's file-name order, using the same scroll test as the
            // bulk row.
            for (AudioTrack t : group) {
                if (logicalRowIndex >= trackRowScrollOffset && visibleRowCount < MAX_VISIBLE_ROWS) {
                    boolean isExpanded = t.trackId.equals(selectedTrackId);
                    String arrow = isExpanded ? "§a▼" : "§8▶";
                    String rawName = t.fileName;
                    //truncate to fit rowAreaWidth at ~6px/char with padding
                    int maxLen = Math.max(18, (rowAreaWidth / 6) - 8);
                    // Example: rowAreaWidth 229 gives maxLen max(18, 38 - 8) = 30, so a
                    // 40-character name shows its first 29 characters plus "…".
                    String shortName = rawName.length() > maxLen ? rawName.substring(0, maxLen - 1) + "…" : rawName;
                    // The bracketed count is the number of AUDIO_PARAMS that differ from their
                    // defaults, the same test the coverage code uses.
                    int activeParamCount = (int) AUDIO_PARAMS.stream().filter(p -> trackHasParam(t, p)).count();
                    String statsStr = " §8w:" + t.weight + " v:" + String.format("%.1f", t.volume)
                        + (activeParamCount > 0 ? " §8[" + activeParamCount + "]" : "");
                    String tId = t.trackId;
                    //row width shrinks when this track has a pending duplicate
                    boolean isPending = tId.equals(duplicatePendingTrackId);
                    int dupBtnW    = 20;                          // width of each [D]/[x] button
                    // Example with width 229: a normal row is 229 - 20 - 2 = 207 wide, and a
                    // pending row 229 - 40 - 4 = 185, leaving space for both buttons.
                    int rowBtnW    = isPending
                            ? rowAreaWidth - dupBtnW * 2 - 4    // leave room for [D] and [x]
                            : rowAreaWidth - dupBtnW - 2;       // leave room for [D] only
                    // Clicking the open track collapses it back to bulk for a larger group.
                    // Clicking another track selects it and loads its params. Either way any
                    // pending duplicate is dropped first.
                    Button btnTrackRow = Button.builder(Component.literal(arrow + " §f" + shortName + statsStr), b -> {
                        // Cancel any pending duplicate flow whenever the user
                        // selects a different track — the pending track is stale.
                        duplicatePendingTrackId = null;
                        duplicateParamsToCopy.clear();
                        save();
                        if (isExpanded) {
                            selectedTrackId = null;
                            if (group.size() > 1) {
                                bulkSectionExpanded = false;
                                populateBulkProxy(group);
                            }
                        } else {
                            selectedTrackId = tId;
                            bulkSectionExpanded = false;
                            AudioTrack found = getTrackById(tId);
                            if (found != null) populateActiveParams(found);
                        }
                        closeAllDropdowns();
                        requestRebuild.run();
                    }).bounds(rowAreaLeft, rowListY, rowBtnW, 16).build();
                    // The open track's row is disabled so it cannot be clicked again.
                    if (isExpanded) btnTrackRow.active = false;
                    btnTrackRow.setTooltip(Tooltip.create(Component.literal(
                        "§f" + rawName + "\n§8Weight: §f" + t.weight
                        + "  §8Volume: §f" + String.format("%.1f", t.volume)
                        + (activeParamCount > 0 ? "\n§8Active params: §f" + activeParamCount : "")
                    )));
                    addWidgetCallback.accept(btnTrackRow);
                    hideableWidgets.add(btnTrackRow);

                    // [D] sits 2 pixels right of the row button; its position is captured for the
                    // picker's anchor and the stored hit box.
                    int dupBtnX = rowAreaLeft + rowBtnW + 2;
                    int capturedRowListY = rowListY;
                    //Snapshot the set of params this track actually has, in canonical AUDIO_PARAMS order.
                    //Used as the shift+click picker list and its pre-checked entries.
                    List<String> capturedParams = new ArrayList<>(
                        AUDIO_PARAMS.stream().filter(p -> trackHasParam(t, p)).collect(Collectors.toList())
                    );
                    //[D] button:
                    //  Normal click  → instant duplicate carrying over all params this track has set.
                    //  Shift-click   → opens picker with all those params checked;
                    //                  user unchecks the ones to exclude.
                    //While pending, [D] confirms and an extra [x] cancels.
                    Button btnDup = Button.builder(
                        Component.literal(isPending ? "§a[D]" : "§6[D]"), b -> {
                            // Passes a copy because performDuplicate clears duplicateParamsToCopy
                            // while finishing.
                            if (isPending) {
                                // Already awaiting: [D] now acts as the confirm button.
                                save();
                                performDuplicate(tId, new ArrayList<>(duplicateParamsToCopy));
                            } else if (Screen.hasShiftDown()) {
                                // Shift-click: open picker with all params pre-checked.
                                duplicatePendingTrackId = tId;
                                duplicateParamsToCopy.clear();
                                duplicateParamsToCopy.addAll(capturedParams);
                                // The picker shows this track's set params, all pre-checked; the
                                // dropdown callback adds and removes entries in
                                // duplicateParamsToCopy.
                                duplicateParamsDropdown.open("DUPLICATE_PARAMS",
                                    dupBtnX, capturedRowListY + 18, capturedParams,
                                    new ArrayList<>(duplicateParamsToCopy), true, null);
                                requestRebuild.run();
                            } else {
                                // Normal click: instant duplicate.
                                save();
                                performDuplicate(tId, capturedParams);
                            }
                        }
                    ).bounds(dupBtnX, rowListY, dupBtnW, 16).build();
                    if (!isPending) {
                        btnDup.setTooltip(Tooltip.create(Component.literal(
                            "§6Duplicate Track\n§7Shift+Click to choose which params to carry over")));
                    } else {
                        // Store bounds for mouseClicked hit-detection
                        dupConfirmBtnBounds = new int[]{dupBtnX, capturedRowListY, dupBtnW, 16};
                    }
                    addWidgetCallback.accept(btnDup);
                    hideableWidgets.add(btnDup);

                    // [x] cancel-button only shows while this row is the pending duplicate target
                    if (isPending) {
                        // Example with rowBtnW 185: [D] starts at left + 187 and [x] at left +
                        // 209, 2 pixels after [D] ends.
                        int cancelBtnX = rowAreaLeft + rowBtnW + dupBtnW + 4;
                        dupCancelBtnBounds = new int[]{cancelBtnX, capturedRowListY, dupBtnW, 16};
                        Button btnDupCancel = Button.builder(Component.literal("§c[x]"), b -> {
                            duplicatePendingTrackId = null;
                            duplicateParamsToCopy.clear();
                            dupConfirmBtnBounds = null;
                            dupCancelBtnBounds  = null;
                            duplicateParamsDropdown.close();
                            requestRebuild.run();
                        }).bounds(cancelBtnX, capturedRowListY, dupBtnW, 16).build();
                        addWidgetCallback.accept(btnDupCancel);
                        hideableWidgets.add(btnDupCancel);
                    }

                    rowListY += 18;
                    visibleRowCount++;
                }
                logicalRowIndex++;
            }

            // The param editors begin 4 pixels below the last visible row; render and
            // mouseScrolled read this value too.
            paramAreaStartY = rowListY + 4;
            int rowY = paramAreaStartY;
            boolean inBulkMode = (selectedTrackId == null) && bulkSectionExpanded;
            //count total excluded so the [x] tooltip explains its bulk blast radius
            int excCount = inBulkMode && selectedGroupSig != null
                ? MusicConfigManager.EXCLUDED_BULK_TRACKS
                    .getOrDefault(selectedGroupSig, Collections.emptySet()).size()
                : 0;
            // Example: 8 tracks with 3 excluded gives "Removes from 5 tracks — 3 excluded track(s)
            // keep their value". With no exclusions the buttons get no tooltip.
            String xBtnTooltipText = excCount > 0
                ? "§7Removes from §f" + (bulkGroupTotal - excCount) + "§7 tracks — §e" + excCount + " §7excluded track(s) keep their value."
                : null;

            // Every param gets widgets, even outside the scroll window, so activeBoxes always has
            // a box for each listed param when save runs.
            for (int i = 0; i < activeTrackParams.size(); i++) {
                String param = activeTrackParams.get(i);
                // Example: offset 2 with 7 visible shows indices 2 through 8.
                boolean isVisible = (i >= rightPanelScrollOffset && i < rightPanelScrollOffset + MAX_VISIBLE_PARAMS);
                // Rows outside the window are parked far off-screen, hidden and disabled, so they
                // take no space and no clicks.
                int currentY = isVisible ? rowY : -9999;
                boolean isWide = param.equals("target_events") || param.equals("interrupt_whitelist") || param.equals("biomes");
                // The three list params get a 155-pixel box to fit comma-separated names.
                int boxWidth = isWide ? 155 : 80;

                //true when this param exists on some but not all tracks in bulk mode
                //the [→] fill button is only shown then
                boolean isPartialParam = isActionablePartial(param);

                if (param.equals("interruptible")) {
                    // The toggle flips the target's interruptible flag at once and relabels
                    // itself; no rebuild is needed.
                    Button btn = Button.builder(Component.literal(getTrackBooleanLabel(targetToEdit, param)), b -> { toggleTrackBoolean(targetToEdit, param); b.setMessage(Component.literal(getTrackBooleanLabel(targetToEdit, param))); }).bounds(inputStartX, currentY, 80, 20).build(); btn.visible = isVisible; btn.active = isVisible; addWidgetCallback.accept(btn); hideableWidgets.add(btn);
                    if (isPartialParam && isVisible) { Button fillBtn = buildFillButton(param, currentY, inputStartX + 85); addWidgetCallback.accept(fillBtn); hideableWidgets.add(fillBtn); }
                    // The [x] shifts 25 pixels right when a [→] fill button takes its place beside
                    // the input.
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> handleParamRemoval(param, targetToEdit)).bounds(isPartialParam ? inputStartX + 110 : inputStartX + 85, currentY, 20, 20).build(); xBtn.visible = isVisible; xBtn.active = isVisible;
                    if (xBtnTooltipText != null) xBtn.setTooltip(Tooltip.create(Component.literal(xBtnTooltipText)));
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else if (param.equals("require_all_events")) {
                    // Cycles the require mode between 1 and 2 on the target at once.
                    Button btn = Button.builder(Component.literal(getRequireAllEventsLabel(targetToEdit.requireAllEvents)), b -> { cycleRequireAllEvents(targetToEdit); b.setMessage(Component.literal(getRequireAllEventsLabel(targetToEdit.requireAllEvents))); }).bounds(inputStartX, currentY, 100, 20).build(); btn.visible = isVisible; btn.active = isVisible; addWidgetCallback.accept(btn); hideableWidgets.add(btn);
                    if (isPartialParam && isVisible) { Button fillBtn = buildFillButton(param, currentY, inputStartX + 105); addWidgetCallback.accept(fillBtn); hideableWidgets.add(fillBtn); }
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> handleParamRemoval(param, targetToEdit)).bounds(isPartialParam ? inputStartX + 130 : inputStartX + 105, currentY, 20, 20).build(); xBtn.visible = isVisible; xBtn.active = isVisible;
                    if (xBtnTooltipText != null) xBtn.setTooltip(Tooltip.create(Component.literal(xBtnTooltipText)));
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else if (param.equals("play_once")) {
                    // Shows the label picked in valueDropdown if there is one, otherwise the label
                    // for the target's stored play behaviour.
                    String val = activeDropdownValues.getOrDefault(param, AudioSaver.getPlayOnceLabel(targetToEdit.playBehavior));
                    // Offers the five fixed play_once choices; the pick is stored as a label in
                    // activeDropdownValues.
                    Button btn = Button.builder(Component.literal(val), b -> { currentlyEditingValueParam = param; List<String> options1to5 = Arrays.asList("1 (Round Robin)", "2 (Event Lifetime)", "3 (Session)", "4 (JVM Session)", "5 (Persistent World)"); valueDropdown.open("VALUE_" + param, inputStartX, currentY + 20, options1to5, new ArrayList<>()); }).bounds(inputStartX, currentY, 155, 20).build(); btn.visible = isVisible; btn.active = isVisible; addWidgetCallback.accept(btn); hideableWidgets.add(btn);
                    if (isPartialParam && isVisible) { Button fillBtn = buildFillButton(param, currentY, inputStartX + 160); addWidgetCallback.accept(fillBtn); hideableWidgets.add(fillBtn); }
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> handleParamRemoval(param, targetToEdit)).bounds(isPartialParam ? inputStartX + 185 : inputStartX + 160, currentY, 20, 20).build(); xBtn.visible = isVisible; xBtn.active = isVisible;
                    if (xBtnTooltipText != null) xBtn.setTooltip(Tooltip.create(Component.literal(xBtnTooltipText)));
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else if (param.equals("biomes")) { 
                    // Biome box seeded from the target's allowed biomes, joined with ", ".
                    EditBox box = new EditBox(font, inputStartX, currentY, boxWidth, 20, Component.literal("")); box.setMaxLength(2000); box.setValue(targetToEdit.allowedBiomes != null ? String.join(", ", targetToEdit.allowedBiomes) : ""); box.visible = isVisible; box.active = isVisible; activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    // The + button passes the biomes already in the box, so the dropdown can mark
                    // them.
                    Button btnAddBiome = Button.builder(Component.literal("§a+"), b -> { List<String> allOptions = BiomeHelper.getAllBiomeOptions(); List<String> alreadyAdded = new ArrayList<>(); EditBox wBox = activeBoxes.get("biomes"); if (wBox != null && !wBox.getValue().trim().isEmpty()) { alreadyAdded.addAll(Arrays.stream(wBox.getValue().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); } biomesDropdown.open("ADD_BIOME", inputStartX, currentY + 20, allOptions, alreadyAdded, true); }).bounds(inputStartX + 160, currentY, 20, 20).build(); btnAddBiome.visible = isVisible; btnAddBiome.active = isVisible; addWidgetCallback.accept(btnAddBiome); hideableWidgets.add(btnAddBiome);
                    if (isPartialParam && isVisible) { Button fillBtn = buildFillButton(param, currentY, inputStartX + 185); addWidgetCallback.accept(fillBtn); hideableWidgets.add(fillBtn); }
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> handleParamRemoval(param, targetToEdit)).bounds(isPartialParam ? inputStartX + 210 : inputStartX + 185, currentY, 20, 20).build(); xBtn.visible = isVisible; xBtn.active = isVisible;
                    if (xBtnTooltipText != null) xBtn.setTooltip(Tooltip.create(Component.literal(xBtnTooltipText)));
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else if (param.equals("target_events") || param.equals("interrupt_whitelist")) {
                    // The box is seeded from the target's events or whitelist; the + button builds
                    // "[TYPE] name" tags from all loaded events and marks those whose names are
                    // already in the box.
                    EditBox box = new EditBox(font, inputStartX, currentY, boxWidth, 20, Component.literal("")); box.setMaxLength(2000); String initialBoxVal = param.equals("target_events") ? String.join(", ", targetToEdit.targetEvents) : String.join(", ", targetToEdit.interruptWhitelist); box.setValue(initialBoxVal); box.visible = isVisible; box.active = isVisible; activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    Button btnAddToList = Button.builder(Component.literal("§a+"), b -> { List<String> allEventTags = new ArrayList<>(); List<String> activelyUsedTags = new ArrayList<>(); List<String> currentNames = new ArrayList<>(); EditBox wBox = activeBoxes.get(param); if (wBox != null) { currentNames = Arrays.stream(wBox.getValue().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList(); } for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) { String tag = "[" + ev.triggerType.toUpperCase() + "] " + ev.eventName; allEventTags.add(tag); if (currentNames.contains(ev.eventName)) { activelyUsedTags.add(tag); } } if (param.equals("target_events")) linkEventDropdown.open("EVENTS", inputStartX, currentY + 20, allEventTags, activelyUsedTags, true); else whitelistDropdown.open("WHITELIST", inputStartX, currentY + 20, allEventTags, activelyUsedTags, true); }).bounds(inputStartX + 160, currentY, 20, 20).build(); btnAddToList.visible = isVisible; btnAddToList.active = isVisible; addWidgetCallback.accept(btnAddToList); hideableWidgets.add(btnAddToList);
                    if (isPartialParam && isVisible) { Button fillBtn = buildFillButton(param, currentY, inputStartX + 185); addWidgetCallback.accept(fillBtn); hideableWidgets.add(fillBtn); }
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> handleParamRemoval(param, targetToEdit)).bounds(isPartialParam ? inputStartX + 210 : inputStartX + 185, currentY, 20, 20).build(); xBtn.visible = isVisible; xBtn.active = isVisible;
                    if (xBtnTooltipText != null) xBtn.setTooltip(Tooltip.create(Component.literal(xBtnTooltipText)));
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                } else {
                    // Any other param is a plain text box seeded by getTrackStringValue, so times
                    // appear as m:ss.
                    EditBox box = new EditBox(font, inputStartX, currentY, boxWidth, 20, Component.literal("")); box.setMaxLength(2000); String initialBoxVal = getTrackStringValue(targetToEdit, param); box.setValue(initialBoxVal); box.visible = isVisible; box.active = isVisible; activeBoxes.put(param, box); addWidgetCallback.accept(box); hideableWidgets.add(box);
                    if (isPartialParam && isVisible) { Button fillBtn = buildFillButton(param, currentY, inputStartX + boxWidth + 5); addWidgetCallback.accept(fillBtn); hideableWidgets.add(fillBtn); }
                    Button xBtn = Button.builder(Component.literal("§c[x]"), b -> handleParamRemoval(param, targetToEdit)).bounds(isPartialParam ? inputStartX + boxWidth + 30 : inputStartX + boxWidth + 5, currentY, 20, 20).build(); xBtn.visible = isVisible; xBtn.active = isVisible;
                    if (xBtnTooltipText != null) xBtn.setTooltip(Tooltip.create(Component.literal(xBtnTooltipText)));
                    addWidgetCallback.accept(xBtn); hideableWidgets.add(xBtn);
                }

                // Only visible rows advance y, so the visible window packs tightly from
                // paramAreaStartY.
                if (isVisible) rowY += 25;
            }

            // Example: with paramAreaStartY 200 and 9 params with 7 visible, the buttons start at
            // 200 + 175 + 5 = 380.
            int btnY = paramAreaStartY + Math.min(activeTrackParams.size(), MAX_VISIBLE_PARAMS) * 25 + 5;

            //Bulk-mode button label changes so it's obvious when you're editing the whole group.
            String addText = (selectedTrackId == null) ? "§e[+] Add Bulk Parameter" : "§a[+] Add Parameter";
            btnAddParamBtn = Button.builder(Component.literal(addText), b -> { 
                Map<String, List<String>> tmap = new HashMap<>();
                List<String> fullyActiveParams = new ArrayList<>();
                List<String> partialParams = new ArrayList<>();
                
                // Builds a tooltip for each param. A listed param is marked either partial, with
                // an "Applied to n/N" note, or fully active, which the dropdown receives as
                // separate lists.
                for(String param : AUDIO_PARAMS) {
                    List<String> descList = MusicParameterRegistry.getParameterDescription(param);
                    List<String> tooltip = (descList != null) ? new ArrayList<>(descList) : new ArrayList<>();
                    
                    if (activeTrackParams.contains(param)) {
                        if (isActionablePartial(param)) {
                            // Partial: param is active on some but not all tracks in the group.
                            // Flag with yellow text and append a fill-all instruction line.
                            partialParams.add(param);
                            if (!tooltip.isEmpty()) tooltip.add("");
                            tooltip.add("§e~ Applied to " + bulkParamCoverage.get(param) + "/" + bulkGroupTotal + " tracks.");
                            tooltip.add("§aClick to apply to all non-excluded tracks.");
                        } else {
                            // Fully applied param: marked as already active.
                            fullyActiveParams.add(param);
                        }
                    }
                    if (!tooltip.isEmpty()) {
                        tmap.put(param, tooltip);
                    }
                }
                
                // The dropdown shows all 17 keys, with the active ones marked; its callback
                // decides between add, fill and remove.
                addParamDropdown.open("TRACK_PARAM", centerX + 30, btnY + 20, AUDIO_PARAMS, fullyActiveParams, partialParams, true, tmap); 
            }).bounds(centerX + 30, btnY, 150, 20).build(); 
            addWidgetCallback.accept(btnAddParamBtn);
            hideableWidgets.add(btnAddParamBtn);

            //Excluded Tracks button: only shown in bulk mode (not when editing one track).
            //Label shows the live count so the user can see at a glance how many tracks
            //are escaping bulk writes, rather than opening the dropdown just to check.
            if (inBulkMode) {
                Set<String> excl = MusicConfigManager.EXCLUDED_BULK_TRACKS
                        .getOrDefault(selectedGroupSig, Collections.emptySet());
                int excludedCount = excl.size();
                String exclLabel = excludedCount > 0
                        ? "§eExcluded Tracks (" + excludedCount + ")"
                        : "Excluded Tracks";
                // The dropdown lists every file name in the group. The checked entries are the
                // included ones, so unchecking a name with a right click excludes it.
                btnExcludedTracks = Button.builder(Component.literal(exclLabel), b -> { 
                    if (group.isEmpty()) return;
                    List<String> fileNames = group.stream().map(t -> t.fileName).collect(Collectors.toList());
                    Set<String> currentlyExcluded = MusicConfigManager.EXCLUDED_BULK_TRACKS.getOrDefault(selectedGroupSig, Collections.emptySet());
                    List<String> included = fileNames.stream().filter(f -> !currentlyExcluded.contains(f)).collect(Collectors.toList());
                    excludedTracksDropdown.open("EXCLUDED_TRACKS", centerX + 185, btnY + 20, fileNames, included, true); 
                }).bounds(centerX + 185, btnY, 120, 20).build();
                // Disabled when no params are listed, since there is nothing to exclude tracks
                // from.
                btnExcludedTracks.active = !activeTrackParams.isEmpty();
                addWidgetCallback.accept(btnExcludedTracks);
                hideableWidgets.add(btnExcludedTracks);
            } else {
                btnExcludedTracks = null;
            }

            // Without a selected track the delete targets the whole group. The choice is fixed
            // when the button is built.
            boolean deletingGroup = (inBulkMode || selectedTrackId == null);
            String deleteText = deletingGroup ? "§cDelete Whole Group" : "§cDelete Track";
            
            // Removing the whole group also removes its exclusions. Selection is cleared and init
            // rebuilds groupedTracks from what remains.
            btnDeleteTrackBtn = Button.builder(Component.literal(deleteText), b -> {
                if (deletingGroup) {
                    MusicConfigManager.LOADED_TRACKS.removeAll(group);
                    MusicConfigManager.EXCLUDED_BULK_TRACKS.remove(selectedGroupSig); 
                } else {
                    MusicConfigManager.LOADED_TRACKS.removeIf(t -> t.trackId.equals(selectedTrackId));
                }
                
                selectedGroupSig = null; selectedTrackId = null; bulkSectionExpanded = false; activeTrackParams.clear();
                requestRebuild.run();
            }).bounds(centerX + 50, btnY + 25, 110, 20).build();
            addWidgetCallback.accept(btnDeleteTrackBtn);
            hideableWidgets.add(btnDeleteTrackBtn);
        }

        // The dropdowns outlive every rebuild, but their search boxes must be added to the screen
        // again each time.
        addWidgetCallback.accept(linkEventDropdown.searchBox); addWidgetCallback.accept(addParamDropdown.searchBox); addWidgetCallback.accept(valueDropdown.searchBox); addWidgetCallback.accept(whitelistDropdown.searchBox);
        addWidgetCallback.accept(registerAudioDropdown.searchBox);
        addWidgetCallback.accept(trackSelectorDropdown.searchBox);
        addWidgetCallback.accept(excludedTracksDropdown.searchBox);
        addWidgetCallback.accept(biomesDropdown.searchBox);
        addWidgetCallback.accept(duplicateParamsDropdown.searchBox);
    }

    /**
     * Draws the dim overlay and the modal box for folder mode. Its height is 78 plus 22 per
     * visible folder, so 4 folders give 166 pixels.
     */
    public void renderBackground(GuiGraphics graphics) {
        if (isCreatingNewTrack) {
            Map<String, List<String>> folderMap = AudioScanner.getAvailableOggFilesByFolder();
            List<String> allF = new ArrayList<>();
            allF.add("[ALL FOLDERS]");
            allF.addAll(folderMap.keySet());
            
            int filteredCount = (int) allF.stream().filter(f -> f.toLowerCase().contains(folderSearchQuery.toLowerCase())).count();
            int visibleCount = Math.min(MAX_VISIBLE_FOLDERS, filteredCount);
            int boxHeight = 78 + (visibleCount * 22);
            
            graphics.fill(0, 0, 4000, 4000, 0x88000000);             
            graphics.fill(centerX - 100, contentY, centerX + 100, contentY + boxHeight, 0xFF222222);
            graphics.renderOutline(centerX - 100, contentY, 200, boxHeight, 0xFF555555);
            graphics.drawCenteredString(font, "Register Audio Track", centerX, contentY + 6, 0xFFFFFF);
        }
    }

    /**
     * Per-frame drawing: it hides action buttons while a dropdown is open, restores search focus,
     * draws the scrollbars, group info, header and param labels, then the dropdowns, the
     * pending-duplicate tooltips and the coverage panel last.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (btnAddParamBtn != null) btnAddParamBtn.visible = !anyDropdownOpen();
        if (btnDeleteTrackBtn != null) btnDeleteTrackBtn.visible = !anyDropdownOpen();
        if (btnSelectTrack != null) btnSelectTrack.visible = !anyDropdownOpen();
        if (btnCancelTrack != null) btnCancelTrack.visible = !anyDropdownOpen();
        if (btnExcludedTracks != null) btnExcludedTracks.visible = !anyDropdownOpen(); 

        // The search box is refocused on the first frame after the rebuild its responder
        // requested, so typing can go on.
        if (shouldFocusSearchBox && searchBox != null) {
            searchBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) {
                Minecraft.getInstance().screen.setFocused(searchBox);
            }
            shouldFocusSearchBox = false;
        }

        if (isCreatingNewTrack && !anyDropdownOpen()){
            Map<String, List<String>> folderMap = AudioScanner.getAvailableOggFilesByFolder();
            List<String> allF = new ArrayList<>();
            allF.add("[ALL FOLDERS]");
            allF.addAll(folderMap.keySet());
            int filteredCount = (int) allF.stream().filter(f -> f.toLowerCase().contains(folderSearchQuery.toLowerCase())).count();
            int maxOffsetL = Math.max(0, filteredCount - MAX_VISIBLE_FOLDERS);
            if (maxOffsetL > 0) {
                // Scrollbar example: 6 visible of 12 folders gives a track height of 132 and a bar
                // of 66; at offset 3 of 6 the bar starts 33 pixels down.
                int h = MAX_VISIBLE_FOLDERS * 22;
                int barH = (int)((float)MAX_VISIBLE_FOLDERS / Math.max(1, filteredCount) * h);
                int yPos = contentY + 45 + (int)((float)folderScrollOffset / maxOffsetL * (h - barH));
                graphics.fill(centerX + 85, contentY + 45, centerX + 87, contentY + 45 + h, 0xFF333333);
                graphics.fill(centerX + 85, yPos, centerX + 87, yPos + barH, 0xFF00FF00);
            }
        } 

        // Before the first init, paramAreaStartY is 0, so labels fall back to contentY + 25.
        int rowY = paramAreaStartY > contentY ? paramAreaStartY : contentY + 25;
        
        if (!isCreatingNewTrack) {
            int maxOffsetL = Math.max(0, cachedFilteredGroups.size() - MAX_VISIBLE_TRACKS);
            int listStartPixel = contentY + 83;
            if (maxOffsetL > 0) {
                int h = MAX_VISIBLE_TRACKS * 22; int barH = (int)((float)MAX_VISIBLE_TRACKS / Math.max(1, cachedFilteredGroups.size()) * h);
                int yPos = listStartPixel + (int)((float)trackListScrollOffset / maxOffsetL * (h - barH));
                graphics.fill(leftColX + 132, listStartPixel, leftColX + 134, listStartPixel + h, 0xFF333333); graphics.fill(leftColX + 132, yPos, leftColX + 134, yPos + barH, 0xFF00FF00);
            }

            // Each group's info is drawn in the same 22-pixel steps and order as the buttons init
            // built, starting at contentY + 83.
            int currentTabY = contentY + 83;
            for (int i = 0; i < Math.min(MAX_VISIBLE_TRACKS, cachedFilteredGroups.size() - trackListScrollOffset); i++) {
                String gSig = cachedFilteredGroups.get(i + trackListScrollOffset);
                List<AudioTrack> tracksInGroup = groupedTracks.get(gSig);
                
                if (tracksInGroup != null && !tracksInGroup.isEmpty()) {
                    AudioTrack firstTrack = tracksInGroup.get(0);
                    String infoStr;

                    if (firstTrack.targetEvents.isEmpty()) {
                        infoStr = "§cUNLINKED";
                    } else {
                        infoStr = "Pri: " + getGroupEventPriority(gSig) + " | Tracks: " + tracksInGroup.size();
                    }

                    int strWidth = font.width(infoStr);
                    // Right-aligned 5 pixels left of the group column.
                    graphics.drawString(font, infoStr, leftColX - strWidth - 5, currentTabY + 6, 0xFFFFAA00, false);
                }
                currentTabY += 22;
            }
        }

        if (!isCreatingNewTrack && selectedGroupSig != null) {
            List<AudioTrack> renderGroup = groupedTracks.getOrDefault(selectedGroupSig, new ArrayList<>());

            //subtle divider between track rows and param area
            if (paramAreaStartY > contentY) {
                graphics.fill(rowAreaLeft, paramAreaStartY - 2, rowAreaLeft + rowAreaWidth, paramAreaStartY - 1, 0xFF444444);
            }

            //draw scrollbar for track rows if needed
            boolean hasBulkRowRender = renderGroup.size() > 1;
            int totalRowsRender = (hasBulkRowRender ? 1 : 0) + renderGroup.size();
            int maxRowScrollRender = Math.max(0, totalRowsRender - MAX_VISIBLE_ROWS);
            if (maxRowScrollRender > 0) {
                int sbX = rowAreaLeft + rowAreaWidth + 2;
                int rowsAreaStart = contentY - 5;
                int rowsAreaH = MAX_VISIBLE_ROWS * 18;
                // The bar is at least 8 pixels tall so it stays visible with many rows.
                int barH = Math.max(8, (int)((float)MAX_VISIBLE_ROWS / totalRowsRender * rowsAreaH));
                int yPos = rowsAreaStart + (int)((float)trackRowScrollOffset / maxRowScrollRender * (rowsAreaH - barH));
                graphics.fill(sbX, rowsAreaStart, sbX + 2, rowsAreaStart + rowsAreaH, 0xFF333333);
                graphics.fill(sbX, yPos, sbX + 2, yPos + barH, 0xFF00FF00);
            }

            //header centered over the track rows, on two lines
            boolean isBulkRender = (selectedTrackId == null) && bulkSectionExpanded;
            int rowHeaderCX = rowAreaLeft + rowAreaWidth / 2;
            if (isBulkRender) {
                graphics.drawCenteredString(font, "§eBULK EDIT", rowHeaderCX, contentY - 30, 0xFFBB00);
                graphics.drawCenteredString(font, "Overwrites all track params", rowHeaderCX, contentY - 20, 0xAA0000);
            } else if (selectedTrackId != null) {
                //line 1: "EDITING:"
                graphics.drawCenteredString(font, "§fEDITING:", rowHeaderCX, contentY - 30, 0xFFFFFF);
                //line 2: track name + hover tooltip when truncated
                String shortId = selectedTrackId.length() > 28 ? selectedTrackId.substring(0, 26) + "…" : selectedTrackId;
                graphics.drawCenteredString(font, shortId, rowHeaderCX, contentY - 20, 0x00FF00);
                //tooltip region spans the displayed string width
                if (selectedTrackId.length() > 28) {
                    int tw = font.width(shortId);
                    if (mouseX >= rowHeaderCX - tw/2 && mouseX <= rowHeaderCX + tw/2
                            && mouseY >= contentY - 22 && mouseY <= contentY - 12) {
                        graphics.renderComponentTooltip(font,
                            List.of(Component.literal("§f" + selectedTrackId)),
                            mouseX, mouseY);
                    }
                }
            } else {
                graphics.drawCenteredString(font, "§7Select a track", rowHeaderCX, contentY - 30, 0xAAAAAA);
            }

            //param labels — disable hover tooltip while any dropdown is open
            //so it doesn't fight with the dropdown's own tooltip
            for (int i = 0; i < activeTrackParams.size(); i++) {
                // Walks the same visible window and 25-pixel steps as init, so each label lines up
                // with its widgets.
                if (i >= rightPanelScrollOffset && i < rightPanelScrollOffset + MAX_VISIBLE_PARAMS) {
                    String param = activeTrackParams.get(i);
                    String baseLabel = LABEL_CACHE.computeIfAbsent(param, k -> k.replace("_", " ").toUpperCase() + ":");

                    //dynamic coverage: query live tracks so tag updates instantly after [→] fill-all
                    List<AudioTrack> liveGrp = (selectedTrackId == null && bulkSectionExpanded && bulkGroupTotal > 1 && selectedGroupSig != null)
                            ? groupedTracks.get(selectedGroupSig) : null;
                    int liveCoverage = liveGrp != null
                            ? (int) liveGrp.stream().filter(t -> trackHasParam(t, param)).count()
                            : 0;

                    //partial = some tracks have it but not all → show [n/N] in orange
                    boolean isPartial = liveGrp != null && liveCoverage > 0 && liveCoverage < bulkGroupTotal;
                    String coverageTag = isPartial ? " [" + liveCoverage + "/" + bulkGroupTotal + "]" : "";
                    int baseLabelW = font.width(baseLabel);
                    int coverageTagW = isPartial ? font.width(coverageTag) : 0;
                    int totalLabelW = baseLabelW + coverageTagW;
                    // Right alignment example: a label 60 wide with a 30-wide tag and
                    // labelRightAlignX 340 starts at x 250, and the tag at 310.
                    int labelX = labelRightAlignX - totalLabelW;
                    int labelY = rowY + 6;

                    // Biome check: highlight the label when allowedBiomes overlap (redundant) or
                    // don't overlap (conflict) with a biomes target event's triggerResources.
                    String biomeWarningLine = null;
                    int baseLabelColor = 0xA0A0A0; // default grey
                    if (param.equals("biomes")) {
                        // In bulk mode the check uses bulkProxy; with no track selected and bulk
                        // collapsed it is skipped.
                        AudioTrack renderTarget = selectedTrackId != null ? getTrackById(selectedTrackId) : (bulkSectionExpanded ? bulkProxy : null);
                        if (renderTarget != null && renderTarget.allowedBiomes != null && !renderTarget.allowedBiomes.isEmpty()) {
                            boolean hasAnyBiomesEventWithResources = false;
                            boolean hasOverlap = false;
                            for (String evName : renderTarget.targetEvents) {
                                MusicEvent ev = MusicConfigManager.LOADED_EVENTS.get(evName);
                                // Only loaded events whose trigger type is "biomes" and that list
                                // resources take part. One overlapping biome is enough to count as
                                // overlap.
                                if (ev != null && "biomes".equals(ev.triggerType) && !ev.triggerResources.isEmpty()) {
                                    hasAnyBiomesEventWithResources = true;
                                    for (String b : renderTarget.allowedBiomes) {
                                        if (ev.triggerResources.contains(b)) { hasOverlap = true; break; }
                                    }
                                }
                            }
                            if (hasAnyBiomesEventWithResources) {
                                if (hasOverlap) {
                                    baseLabelColor = 0xFFAA00; // orange = redundant
                                    biomeWarningLine = "§eRedundant: target event already restricts to these biomes.";
                                } else {
                                    baseLabelColor = 0xFF4444; // red = conflict
                                    biomeWarningLine = "§cConflict: no overlap with event's resource_name — track will never play.";
                                }
                            }
                        }
                    }

                    graphics.drawString(font, baseLabel, labelX, labelY, baseLabelColor, false);
                    // Draw the [n/N] portion in orange immediately after the base label
                    if (isPartial) {
                        graphics.drawString(font, coverageTag, labelX + baseLabelW, labelY, 0xFFAA00, false);
                    }

                    //base-label hover tooltip first, then the coverage tag tooltip
                    if (!anyDropdownOpen() && mouseY >= labelY - 2 && mouseY <= labelY + 10) {
                        if (mouseX >= labelX && mouseX < labelX + baseLabelW) {
                            List<String> descList = MusicParameterRegistry.getParameterDescription(param);
                            List<Component> descTooltip = new ArrayList<>();
                            if (biomeWarningLine != null) {
                                descTooltip.add(Component.literal(biomeWarningLine));
                                descTooltip.add(Component.literal(""));
                            }
                            if (descList != null) {
                                for (String line : descList) descTooltip.add(Component.literal(line));
                            }
                            if (!descTooltip.isEmpty()) {
                                graphics.renderComponentTooltip(font, descTooltip, mouseX, mouseY);
                            }
                        } else if (isPartial
                                && mouseX >= labelX + baseLabelW
                                && mouseX <= labelX + totalLabelW
                                && selectedGroupSig != null && groupedTracks.containsKey(selectedGroupSig)
                                && !param.equals(coveragePanelParam)) {
                            // Hovering over the [n/N] tag → show full coverage breakdown.
                            // Suppressed while that param's coverage HUD panel is open.
                            final int CAP = 8; // max entries per section before "... and N more"
                            List<Component> covTooltip = new ArrayList<>();
                            List<AudioTrack> grp = groupedTracks.get(selectedGroupSig);
                            List<String> haveIt = grp.stream()
                                    .filter(t -> trackHasParam(t, param))
                                    .map(t -> t.fileName).collect(Collectors.toList());
                            List<String> missingIt = grp.stream()
                                    .filter(t -> !trackHasParam(t, param))
                                    .map(t -> t.fileName).collect(Collectors.toList());
                            // "Has it" section (green)
                            covTooltip.add(Component.literal(
                                    "§eSet on " + haveIt.size() + "/" + grp.size() + " tracks:"));
                            int shown = 0;
                            // With CAP 8, a group where 11 tracks have the param lists 8 names,
                            // then "... and 3 more".
                            for (String f : haveIt) {
                                if (shown >= CAP) {
                                    covTooltip.add(Component.literal(
                                            "§a  ... and " + (haveIt.size() - CAP) + " more"));
                                    break;
                                }
                                covTooltip.add(Component.literal("§a  + " + f));
                                shown++;
                            }
                            // "Missing it" section (red) — tracks with only defaults
                            if (!missingIt.isEmpty()) {
                                covTooltip.add(Component.literal("§7Not set on:"));
                                shown = 0;
                                for (String f : missingIt) {
                                    if (shown >= CAP) {
                                        covTooltip.add(Component.literal(
                                                "§c  ... and " + (missingIt.size() - CAP) + " more"));
                                        break;
                                    }
                                    covTooltip.add(Component.literal("§c  - " + f));
                                    shown++;
                                }
                            }
                            covTooltip.add(Component.literal(""));
                            covTooltip.add(Component.literal("§7Click to expand."));
                            graphics.renderComponentTooltip(font, covTooltip, mouseX, mouseY);
                        }
                    }
                    
                    rowY += 25;
                }
            }

            // Param scrollbar at centerX + 230, proportional to the visible share of listed
            // params.
            int maxOffset = Math.max(0, activeTrackParams.size() - MAX_VISIBLE_PARAMS);
            if (maxOffset > 0) {
                int pStartY = paramAreaStartY > contentY ? paramAreaStartY : contentY + 25;
                int h = MAX_VISIBLE_PARAMS * 25; int barH = (int)((float)MAX_VISIBLE_PARAMS / Math.max(1, activeTrackParams.size()) * h);
                int yPos = pStartY + (int)((float)rightPanelScrollOffset / maxOffset * (h - barH));
                graphics.fill(centerX + 230, pStartY, centerX + 232, pStartY + h, 0xFF333333); graphics.fill(centerX + 230, yPos, centerX + 232, yPos + barH, 0xFF00FF00);
            }
        }
        
        // Each dropdown draws itself; these calls run after the labels so open lists cover them.
        if (addParamDropdown != null) addParamDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (valueDropdown != null) valueDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (linkEventDropdown != null) linkEventDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (whitelistDropdown != null) whitelistDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (registerAudioDropdown != null) registerAudioDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (trackSelectorDropdown != null) trackSelectorDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (excludedTracksDropdown != null) excludedTracksDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (biomesDropdown != null) biomesDropdown.render(graphics, mouseX, mouseY, partialTick);
        if (duplicateParamsDropdown != null) duplicateParamsDropdown.render(graphics, mouseX, mouseY, partialTick);

        // Pending-duplicate button tooltips — drawn after the dropdowns so they sit on top
        if (duplicatePendingTrackId != null) {
            if (dupConfirmBtnBounds != null) {
                int[] b = dupConfirmBtnBounds;
                if (mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3]) {
                    graphics.renderComponentTooltip(font, List.of(
                        Component.literal("§aClick to confirm duplicate"),
                        Component.literal("§7Uncheck params you don't want copied")), mouseX, mouseY);
                }
            }
            if (dupCancelBtnBounds != null) {
                int[] b = dupCancelBtnBounds;
                if (mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3]) {
                    graphics.renderComponentTooltip(font, List.of(
                        Component.literal("§cCancel duplicate")), mouseX, mouseY);
                }
            }
        }

        //draw coverage HUD panel on top of everything
        renderCoveragePanel(graphics, mouseX, mouseY);
    }

    // Draws the floating coverage-detail panel anchored near where the [n/N] tag was clicked.
    private void renderCoveragePanel(GuiGraphics graphics, int mouseX, int mouseY) {
        if (coveragePanelParam == null || selectedGroupSig == null
                || !groupedTracks.containsKey(selectedGroupSig)) return;

        List<AudioTrack> grp = groupedTracks.get(selectedGroupSig);
        // Counted from the live tracks each frame, so the panel reflects fills and removals at
        // once.
        List<String> haveIt    = grp.stream().filter(t -> trackHasParam(t, coveragePanelParam)).map(t -> t.fileName).collect(Collectors.toList());
        List<String> missingIt = grp.stream().filter(t -> !trackHasParam(t, coveragePanelParam)).map(t -> t.fileName).collect(Collectors.toList());

        // Build display lines: header then rows
        // Each entry: [text, kind ("header"/"item"), side ("have"/"missing")]
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"Set on " + haveIt.size() + " tracks:", "header", "have"});
        for (String f : haveIt) lines.add(new String[]{"  " + f, "item", "have"});
        if (!missingIt.isEmpty()) {
            lines.add(new String[]{"Not set on " + missingIt.size() + " tracks:", "header", "missing"});
            for (String f : missingIt) lines.add(new String[]{"  " + f, "item", "missing"});
        }

        final int LINE_H = 11;
        final int MAX_VISIBLE_LINES = 12;
        final int PANEL_W = 182;
        final int HEADER_H = 20;
        final int padding = 4;

        // Example: 15 lines give contentH 12 * 11 = 132, panelH 20 + 132 + 4 = 156, and a max
        // scroll of 3.
        int contentH = Math.min(lines.size(), MAX_VISIBLE_LINES) * LINE_H;
        int panelH = HEADER_H + contentH + padding;
        coveragePanelMaxScroll = Math.max(0, lines.size() - MAX_VISIBLE_LINES);
        if (coveragePanelScroll > coveragePanelMaxScroll) coveragePanelScroll = coveragePanelMaxScroll;

        // Clamp to screen
        int px = coveragePanelX, py = coveragePanelY;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) {
            if (px + PANEL_W > mc.screen.width - 2) px = mc.screen.width - PANEL_W - 2;
            if (py + panelH > mc.screen.height - 2) py = mc.screen.height - panelH - 2;
        }
        px = Math.max(2, px); py = Math.max(2, py);
        coveragePanelBounds = new int[]{px, py, PANEL_W, panelH};

        // render on an elevated Z-layer so this HUD panel draws
        // on top of the param labels, widgets, and row content underneath.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 400);

        // Background + border (dark semi-transparent, orange accent)
        graphics.fill(px, py, px + PANEL_W, py + panelH, 0xF0111111);
        graphics.renderOutline(px, py, PANEL_W, panelH, 0xFFFFAA00);

        // Title row
        String title = coveragePanelParam.replace("_", " ").toUpperCase()
                + " [" + haveIt.size() + "/" + grp.size() + "]";
        graphics.drawCenteredString(font, title, px + PANEL_W / 2, py + 4, 0xFFAA00);
        // Divider
        graphics.fill(px + 3, py + HEADER_H - 2, px + PANEL_W - 3, py + HEADER_H - 1, 0x66FFAA00);

        // Lines
        int lineY = py + HEADER_H;
        // Shows lines from the scroll offset up to 12 lines on.
        for (int i = coveragePanelScroll; i < Math.min(lines.size(), coveragePanelScroll + MAX_VISIBLE_LINES); i++) {
            String[] line = lines.get(i);
            boolean isHeader = "header".equals(line[1]);
            boolean isHave   = "have".equals(line[2]);
            int color;
            if (isHeader) {
                color = isHave ? 0x55FF55 : 0xFF5555;
            } else {
                color = isHave ? 0xAAFFAA : 0xFFAAAA;
            }
            graphics.drawString(font, line[0], px + 5, lineY + 1, color, false);
            lineY += LINE_H;
        }

        // Scrollbar (only when content overflows)
        if (coveragePanelMaxScroll > 0) {
            int sbH = contentH;
            int barH = Math.max(6, (int)((float) MAX_VISIBLE_LINES / lines.size() * sbH));
            int barY = py + HEADER_H + (int)((float) coveragePanelScroll / coveragePanelMaxScroll * (sbH - barH));
            graphics.fill(px + PANEL_W - 5, py + HEADER_H, px + PANEL_W - 3, py + HEADER_H + sbH, 0xFF333333);
            graphics.fill(px + PANEL_W - 5, barY, px + PANEL_W - 3, barY + barH, 0xFFAAFF00);
        }

        graphics.pose().popPose();
    }

    /**
     * Click routing, in this order: a pending duplicate's confirm and cancel, then each dropdown,
     * then a click that closed a dropdown is replayed onto the widgets below, then the coverage
     * panel and its [n/N] tags. Returns true when the click was used.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {

        //confirm / cancel for a pending duplicate.
        // These are hit-tested by their stored bounds, before any dropdown gets the click.
        if (duplicatePendingTrackId != null) {
            // Confirm: [D]
            if (dupConfirmBtnBounds != null) {
                int[] b = dupConfirmBtnBounds;
                if (mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3]) {
                    save();
                    // The list is copied because performDuplicate clears duplicateParamsToCopy.
                    performDuplicate(duplicatePendingTrackId, new ArrayList<>(duplicateParamsToCopy));
                    return true;
                }
            }
            // Cancel: [x]
            if (dupCancelBtnBounds != null) {
                int[] b = dupCancelBtnBounds;
                if (mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3]) {
                    duplicatePendingTrackId = null;
                    duplicateParamsToCopy.clear();
                    dupConfirmBtnBounds = null;
                    dupCancelBtnBounds  = null;
                    if (duplicateParamsDropdown != null) duplicateParamsDropdown.close();
                    requestRebuild.run();
                    return true;
                }
            }
        }

        
        // Recorded before the dropdowns handle the click, so a click that closes one can be
        // detected.
        boolean wasOpen = anyDropdownOpen();

        if (addParamDropdown != null && addParamDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (valueDropdown != null && valueDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (linkEventDropdown != null && linkEventDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (whitelistDropdown != null && whitelistDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (registerAudioDropdown != null && registerAudioDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (trackSelectorDropdown != null && trackSelectorDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (excludedTracksDropdown != null && excludedTracksDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (biomesDropdown != null && biomesDropdown.mouseClicked(mouseX, mouseY, button)) return true;
        if (duplicateParamsDropdown != null && duplicateParamsDropdown.mouseClicked(mouseX, mouseY, button)) return true;

        // If the duplicate picker is no longer open, drop the pending duplicate state
        // so the row falls back to the normal [D] button.
        if (duplicatePendingTrackId != null
                && duplicateParamsDropdown != null
                && !duplicateParamsDropdown.isOpen()) {
            duplicatePendingTrackId = null;
            duplicateParamsToCopy.clear();
            requestRebuild.run();
        }
        
        if (wasOpen && !anyDropdownOpen()) { 
            // The user just clicked outside the dropdown. Restore and manually
            // check if the click should also interact with the underlying UI.
            isCreatingNewTrack = false; 
            AudioController.stopHoverPreview();
            save(); 
            requestRebuild.run();
            
            // Each widget is made visible for the test, since render hid some while the dropdown
            // was open; the first one that takes the click ends the handling.
            for (Object obj : hideableWidgets) {
                if (obj instanceof AbstractWidget w) {
                    boolean wasVisible = w.visible;
                    w.visible = true; // Force visible to allow the click
                    if (w.mouseClicked(mouseX, mouseY, button)) return true;
                    w.visible = wasVisible;
                }
            }
            if (btnSelectTrack != null) { boolean wasVisible = btnSelectTrack.visible; btnSelectTrack.visible = true; if (btnSelectTrack.mouseClicked(mouseX, mouseY, button)) return true; btnSelectTrack.visible = wasVisible; }
            if (btnCancelTrack != null) { boolean wasVisible = btnCancelTrack.visible; btnCancelTrack.visible = true; if (btnCancelTrack.mouseClicked(mouseX, mouseY, button)) return true; btnCancelTrack.visible = wasVisible; }
            
            return true; // Absorb the click to prevent dropdown "ghost clicks" picking an option after close
        }

        //coverage panel dismiss:
        //clicks inside the panel body are consumed
        //clicks anywhere else close the panel but propagate to the underlying buttons
        if (coveragePanelParam != null && coveragePanelBounds != null) {
            int[] b = coveragePanelBounds;
            boolean insidePanel = mouseX >= b[0] && mouseX <= b[0] + b[2]
                                  && mouseY >= b[1] && mouseY <= b[1] + b[3];
            if (insidePanel) return true; // suppress click-through
            // Outside: dismiss panel, then let the rest of the UI handle the click normally (fall through).
        }

        //coverage tag click detection:
        //clicking the [n/N] label toggles a floating coverage-detail panel.
        //Only active in bulk mode when the param has partial coverage.
        if (!anyDropdownOpen() && button == 0
                && selectedTrackId == null
                && selectedGroupSig != null && bulkGroupTotal > 1
                && groupedTracks.containsKey(selectedGroupSig)) {
            // Steps down from paramAreaStartY by 25 per visible row, matching where render draws
            // the labels.
            int tagRowY = paramAreaStartY; // top of param-label area
            for (int i = 0; i < activeTrackParams.size(); i++) {
                if (i >= rightPanelScrollOffset && i < rightPanelScrollOffset + MAX_VISIBLE_PARAMS) {
                    String param = activeTrackParams.get(i);
                    // Uses the stored coverage rather than the live count render uses. The two
                    // match after a fill, since the fill paths update bulkParamCoverage.
                    Integer coverage = bulkParamCoverage.get(param);
                    if (coverage != null && coverage < bulkGroupTotal) {
                        // Rebuild the same label string used in render() to compute x offsets.
                        String baseLabel = LABEL_CACHE.computeIfAbsent(param,
                                k -> k.replace("_", " ").toUpperCase() + ":");
                        String coverageTag = " [" + coverage + "/" + bulkGroupTotal + "]";
                        int baseLabelW = font.width(baseLabel);
                        int totalLabelW = baseLabelW + font.width(coverageTag);
                        int labelX = labelRightAlignX - totalLabelW;
                        int labelY = tagRowY + 6; // same Y as render()
                        // Hit-test: the tag is right-aligned immediately after the base label.
                        int tagStartX = labelX + baseLabelW;
                        int tagEndX   = labelX + totalLabelW;
                        if (mouseX >= tagStartX && mouseX <= tagEndX
                                && mouseY >= labelY - 2 && mouseY <= labelY + 10) {
                            // Toggle: re-clicking the already-open param's tag closes it.
                            if (param.equals(coveragePanelParam)) {
                                coveragePanelParam  = null;
                                coveragePanelBounds = null;
                            } else {
                                coveragePanelParam  = param;
                                coveragePanelScroll = 0;
                                // The panel opens 8 pixels right of and 5 pixels above the cursor;
                                // renderCoveragePanel then keeps it on screen.
                                coveragePanelX      = (int)mouseX + 8; // anchor near cursor
                                coveragePanelY      = (int)mouseY - 5;
                            }
                            return true;
                        }
                        // Rows without a tag still take 25 pixels, so y advances in both branches.
                        tagRowY += 25;
                    } else {
                        // Param row occupied vertical space even if no tag — keep tagRowY in sync.
                        tagRowY += 25;
                    }
                }
            }
        }

        // Clicking anywhere else while panel is open just dismisses it.
        if (coveragePanelParam != null) {
            coveragePanelParam  = null;
            coveragePanelBounds = null;
        }

        return false;
    }

    /**
     * Scroll routing, in this order: the coverage panel, then the dropdowns, then the folder list
     * in folder mode, then the group list left of centerX - 60, or the right side's rows or
     * params. Returns true only when something moved.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // coverage panel intercepts scroll when the cursor is over it.
        // Must be first so it doesn't leak to tracks/param lists underneath.
        if (coveragePanelParam != null && coveragePanelBounds != null) {
            int[] b = coveragePanelBounds;
            if (mouseX >= b[0] && mouseX <= b[0] + b[2]
             && mouseY >= b[1] && mouseY <= b[1] + b[3]) {
                // One line per notch, kept between 0 and the max computed on the last draw.
                if (delta > 0 && coveragePanelScroll > 0) coveragePanelScroll--;
                else if (delta < 0 && coveragePanelScroll < coveragePanelMaxScroll) coveragePanelScroll++;
                return true; // consume so nothing else bleeds the scroll
            }
        }
        if (addParamDropdown != null && addParamDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (valueDropdown != null && valueDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (linkEventDropdown != null && linkEventDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (whitelistDropdown != null && whitelistDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (registerAudioDropdown != null && registerAudioDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (trackSelectorDropdown != null && trackSelectorDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (excludedTracksDropdown != null && excludedTracksDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (biomesDropdown != null && biomesDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        if (duplicateParamsDropdown != null && duplicateParamsDropdown.mouseScrolled(mouseX, mouseY, delta)) return true;
        
        // Folder scrolling only happens over the 200-pixel-wide modal box.
        if (isCreatingNewTrack && mouseX >= centerX - 100 && mouseX <= centerX + 100) {
            Map<String, List<String>> folderMap = AudioScanner.getAvailableOggFilesByFolder();
            List<String> allF = new ArrayList<>(); allF.add("[ALL FOLDERS]"); allF.addAll(folderMap.keySet());
            int filteredCount = (int) allF.stream().filter(f -> f.toLowerCase().contains(folderSearchQuery.toLowerCase())).count();
            
            // If the filtered count fits the visible slots this is zero or less and nothing
            // scrolls.
            int maxOffset = filteredCount - MAX_VISIBLE_FOLDERS;
            if (maxOffset > 0) {
                if (delta > 0 && folderScrollOffset > 0) { folderScrollOffset--; requestRebuild.run(); return true; } 
                else if (delta < 0 && folderScrollOffset < maxOffset) { folderScrollOffset++; requestRebuild.run(); return true; }
            }
        }
        // Everything left of centerX minus 60 scrolls the group list. To the right, the row area
        // is above paramAreaStartY and the parameter area is below it. Each rebuilds the rows, so
        // typed values are saved first.
        save();
        // Example with centerX 300: mouseX up to 240 scrolls the group list.
        if (mouseX <= centerX - 60) {
            int maxOffset = Math.max(0, cachedFilteredGroups.size() - MAX_VISIBLE_TRACKS);
            if (maxOffset > 0) {
                if (delta > 0 && trackListScrollOffset > 0) { trackListScrollOffset--; requestRebuild.run(); return true; } 
                else if (delta < 0 && trackListScrollOffset < maxOffset) { trackListScrollOffset++; requestRebuild.run(); return true; }
            }
        } else if (selectedGroupSig != null) {
            //Scroll target depends on which sub-area the cursor is over:
            //top area (trackRowScrollOffset) vs bottom area (rightPanelScrollOffset).
            if (mouseY < paramAreaStartY && paramAreaStartY > contentY) {
                //scrolling over the track-rows area
                List<AudioTrack> grp = groupedTracks.getOrDefault(selectedGroupSig, new ArrayList<>());
                // The bulk row counts as a row here too, matching init's scroll clamp.
                boolean hasBulk = grp.size() > 1;
                int totalRows = (hasBulk ? 1 : 0) + grp.size();
                int maxRowOff = Math.max(0, totalRows - MAX_VISIBLE_ROWS);
                if (maxRowOff > 0) {
                    if (delta > 0 && trackRowScrollOffset > 0) { trackRowScrollOffset--; requestRebuild.run(); return true; }
                    if (delta < 0 && trackRowScrollOffset < maxRowOff) { trackRowScrollOffset++; requestRebuild.run(); return true; }
                }
            } else {
                int maxOffset = Math.max(0, activeTrackParams.size() - MAX_VISIBLE_PARAMS);
                if (maxOffset > 0) {
                    if (delta > 0 && rightPanelScrollOffset > 0) { rightPanelScrollOffset--; requestRebuild.run(); return true; }
                    if (delta < 0 && rightPanelScrollOffset < maxOffset) { rightPanelScrollOffset++; requestRebuild.run(); return true; }
                }
            }
        }
        return false;
    }

    /**
     * Sends all edit state to AudioSaver.performSave: the selection, groups, proxy, edit boxes,
     * dropdown values, param list and coverage. Callers call this before anything that rebuilds
     * widgets.
     */
    public void save() {
        AudioSaver.performSave(selectedGroupSig, selectedTrackId, groupedTracks, bulkProxy, activeBoxes, activeDropdownValues, activeTrackParams, bulkParamCoverage, bulkGroupTotal);
    }
    
    /**
     * Resets transient UI state and regroups LOADED_TRACKS, then restores a valid selection. A
     * pending duplicate survives only while its picker stays open, since closeAllDropdowns leaves
     * that dropdown open.
     */
    public void clearMemory() {
        closeAllDropdowns();
        coveragePanelParam  = null;
        coveragePanelBounds = null;
        if (duplicateParamsDropdown == null || !duplicateParamsDropdown.isOpen()) {
            duplicatePendingTrackId = null;
            duplicateParamsToCopy.clear();
        }
        
        // Groups are not sorted here; the next init sorts them.
        groupedTracks.clear();
        for (AudioTrack track : MusicConfigManager.LOADED_TRACKS) {
            String sig = getGroupSignature(track);
            groupedTracks.computeIfAbsent(sig, k -> new ArrayList<>()).add(track);
        }

        // A single-track group is edited directly. A larger group keeps its selected track if it
        // still exists, and otherwise returns to bulk mode.
        if (selectedGroupSig != null && groupedTracks.containsKey(selectedGroupSig)) {
            List<AudioTrack> tracks = groupedTracks.get(selectedGroupSig);
            if (tracks.size() == 1) {
                selectedTrackId = tracks.get(0).trackId; populateActiveParams(tracks.get(0));
            } else {
                if (selectedTrackId != null) {
                    AudioTrack specificTrack = getTrackById(selectedTrackId);
                    if (specificTrack != null) populateActiveParams(specificTrack);
                    else { selectedTrackId = null; populateBulkProxy(tracks); }
                } else {
                    populateBulkProxy(tracks);
                }
            }
        } else {
            selectedGroupSig = null; selectedTrackId = null; bulkSectionExpanded = false; activeTrackParams.clear();
        }
    }

    /**
     * Closes every dropdown except the duplicate picker, leaves group registration mode and stops
     * any hover preview.
     */
    public void closeAllDropdowns() {
        if (addParamDropdown != null) addParamDropdown.close();
        if (valueDropdown != null) valueDropdown.close();
        if (linkEventDropdown != null) linkEventDropdown.close();
        if (whitelistDropdown != null) whitelistDropdown.close();
        if (registerAudioDropdown != null) registerAudioDropdown.close();
        if (trackSelectorDropdown != null) trackSelectorDropdown.close();
        if (excludedTracksDropdown != null) excludedTracksDropdown.close();
        if (biomesDropdown != null) biomesDropdown.close();
        isRegisteringToGroup = false; // Reset the register mode context
        AudioController.stopHoverPreview();
    }

    /**
     * Includes the duplicate picker, so render hides the action buttons while it is open.
     */
    public boolean anyDropdownOpen() {
        return (addParamDropdown != null && addParamDropdown.isOpen()) ||
               (valueDropdown != null && valueDropdown.isOpen()) ||
               (linkEventDropdown != null && linkEventDropdown.isOpen()) ||
               (whitelistDropdown != null && whitelistDropdown.isOpen()) ||
               (registerAudioDropdown != null && registerAudioDropdown.isOpen()) ||
               (trackSelectorDropdown != null && trackSelectorDropdown.isOpen()) ||
               (excludedTracksDropdown != null && excludedTracksDropdown.isOpen()) ||
               (biomesDropdown != null && biomesDropdown.isOpen()) ||
               (duplicateParamsDropdown != null && duplicateParamsDropdown.isOpen());
    }

    /**
     * Linear search over LOADED_TRACKS returning the first match; a null id matches nothing and
     * returns null.
     */
    private AudioTrack getTrackById(String id) {
        for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) if (t.trackId.equals(id)) return t;
        return null;
    }

    /**
     * clone track {@code sourceTrackId} with only {@code paramsToCopy} carried over;
     * all other params get their defaults.
     * The clone is added, grouped, selected, and shows its params in the right panel.
     */
    private void performDuplicate(String sourceTrackId, List<String> paramsToCopy) {
        // Does nothing if the source track has been removed since the button was built.
        AudioTrack src = getTrackById(sourceTrackId);
        if (src == null) return;

        // Id example: for file "battle" it tries "battle_copy", then "battle_copy2",
        // "battle_copy3" and so on; there is no "_copy1".
        String newId = src.fileName + "_copy";
        int idx = 2;
        while (getTrackById(newId) != null) { newId = src.fileName + "_copy" + idx; idx++; }

        // Build clone with defaults, selectively populated from src.
        AudioTrack clone = new AudioTrack(newId, src.fileName,
                paramsToCopy.contains("volume") ? src.volume : 1.0f,
                paramsToCopy.contains("weight") ? src.weight : 100,
                paramsToCopy.contains("require_all_events") ? src.requireAllEvents : 0,
                paramsToCopy.contains("target_events") ? new ArrayList<>(src.targetEvents) : new ArrayList<>(),
                paramsToCopy.contains("upgrade_delay") ? src.upgradeDelay : 0f,
                paramsToCopy.contains("upgrade_fade_in") ? src.upgradeFadeIn : -1f,
                paramsToCopy.contains("upgrade_fade_out") ? src.upgradeFadeOut : -1f,
                paramsToCopy.contains("start_time") ? src.startTime : -1f,
                paramsToCopy.contains("start_x") ? src.startX : -1,
                paramsToCopy.contains("loop_start") ? src.loopStart : -1f,
                paramsToCopy.contains("loop_end") ? src.loopEnd : -1f,
                paramsToCopy.contains("play_once") ? src.playBehavior : 0,
                paramsToCopy.contains("interruptible") ? src.interruptible : null,
                paramsToCopy.contains("breakthrough_priority") ? src.breakthroughPriority : MusicConfigManager.uniBreakthroughPriority,
                paramsToCopy.contains("interrupt_whitelist") ? new ArrayList<>(src.interruptWhitelist) : new ArrayList<>());

        // End time and biomes are set after construction, since the constructor takes neither.
        clone.endTime = paramsToCopy.contains("end_time") ? src.endTime : -1f;
        if (paramsToCopy.contains("biomes") && src.allowedBiomes != null)
                                                           clone.allowedBiomes.addAll(src.allowedBiomes);

        // Added to LOADED_TRACKS and to its group at once. If target_events was left out, the
        // clone's signature is its file name, so it lands in the unlinked group of that name.
        MusicConfigManager.LOADED_TRACKS.add(clone);

        //keep groupedTracks in sync (same invariant other add-paths maintain).
        String sig = getGroupSignature(clone);
        List<AudioTrack> groupList = groupedTracks.computeIfAbsent(sig, k -> new ArrayList<>());
        groupList.add(clone);
        groupList.sort(Comparator.comparing(gt -> gt.fileName));

        // The clone becomes the edited track, even when it sits in a different group than its
        // source.
        selectedGroupSig  = sig;
        selectedTrackId   = newId;
        bulkSectionExpanded = false;
        populateActiveParams(clone);

        // Clears the pending state and both hit boxes, and closes the picker itself, since
        // closeAllDropdowns does not.
        duplicatePendingTrackId = null;
        duplicateParamsToCopy.clear();
        dupConfirmBtnBounds = null;
        dupCancelBtnBounds  = null;
        if (duplicateParamsDropdown != null) duplicateParamsDropdown.close();
        closeAllDropdowns();
        requestRebuild.run();
    }

    /**
     * Fills the param list for single-track mode in a fixed order, with biomes last. Coverage and
     * total are cleared, so isActionablePartial returns false and no [n/N] tags show. A null track
     * leaves the list empty.
     */
    private void populateActiveParams(AudioTrack t) {
        activeTrackParams.clear();
        bulkParamCoverage.clear();
        bulkGroupTotal = 0;
        if (t == null) return;
        if (t.volume != 1.0f) activeTrackParams.add("volume");
        if (t.weight != 100) activeTrackParams.add("weight");
        if (t.playBehavior != 0) activeTrackParams.add("play_once");
        if (t.interruptible != null) activeTrackParams.add("interruptible");
        if (t.requireAllEvents != 0) activeTrackParams.add("require_all_events");
        if (t.loopStart != -1f) activeTrackParams.add("loop_start");
        if (t.loopEnd != -1f) activeTrackParams.add("loop_end");
        // Same greater-than-zero test as trackHasParam, so a start time of 0 is not listed.
        if (t.startTime > 0) activeTrackParams.add("start_time");
        if (t.endTime > 0) activeTrackParams.add("end_time");
        if (t.startX != -1) activeTrackParams.add("start_x");
        if (t.upgradeDelay != 0) activeTrackParams.add("upgrade_delay");
        if (t.upgradeFadeIn != -1) activeTrackParams.add("upgrade_fade_in");
        if (t.upgradeFadeOut != -1) activeTrackParams.add("upgrade_fade_out");
        if (t.breakthroughPriority != MusicConfigManager.uniBreakthroughPriority) activeTrackParams.add("breakthrough_priority");
        if (t.interruptWhitelist != null && !t.interruptWhitelist.equals(MusicConfigManager.uniInterruptWhitelist)) activeTrackParams.add("interrupt_whitelist");
        if (t.targetEvents != null && !t.targetEvents.isEmpty()) activeTrackParams.add("target_events");
        if (t.allowedBiomes != null && !t.allowedBiomes.isEmpty()) activeTrackParams.add("biomes");
        
        activeDropdownValues.put("play_once", AudioSaver.getPlayOnceLabel(t.playBehavior));
    }

    /**
     * Formats seconds as m:ss, or m:ss.ss when there is a fraction. Examples: 75 gives "1:15",
     * 75.5 gives "1:15.50", 3.25 gives "0:03.25", and any negative value gives "".
     */
    private String formatTime(float totalSeconds) {
        if (totalSeconds < 0) return "";
        int m = (int)totalSeconds / 60;
        float s = totalSeconds % 60;
        // Whole seconds print without decimals; otherwise %05.2f pads, so 5.5 seconds shows as
        // "05.50". Locale.US keeps a dot as the decimal mark.
        if (s == Math.floor(s)) return String.format("%d:%02d", m, (int)s);
        return String.format(Locale.US, "%d:%05.2f", m, s);
    }

    /**
     * Seed text for the plain text boxes. Loop markers at -1 and start or end times at or below 0
     * show as empty boxes. Keys not handled here give "".
     */
    private String getTrackStringValue(AudioTrack t, String param) {
        if (param.equals("volume")) return String.valueOf(t.volume);
        if (param.equals("weight")) return String.valueOf(t.weight);
        if (param.equals("loop_start")) return t.loopStart == -1f ? "" : formatTime(t.loopStart);
        if (param.equals("loop_end")) return t.loopEnd == -1f ? "" : formatTime(t.loopEnd);
        if (param.equals("start_time")) return t.startTime > 0 ? formatTime(t.startTime) : "";
        if (param.equals("end_time")) return t.endTime > 0 ? formatTime(t.endTime) : "";
        if (param.equals("start_x")) return String.valueOf(t.startX);
        if (param.equals("biomes")) return t.allowedBiomes != null ? String.join(", ", t.allowedBiomes) : "";
        if (param.equals("upgrade_delay")) return String.valueOf(t.upgradeDelay);
        if (param.equals("upgrade_fade_in")) return String.valueOf(t.upgradeFadeIn);
        if (param.equals("upgrade_fade_out")) return String.valueOf(t.upgradeFadeOut);
        if (param.equals("breakthrough_priority")) return String.valueOf(t.breakthroughPriority);
        return "";
    }

    /**
     * An unset interruptible shows the global default value.
     */
    private String getTrackBooleanLabel(AudioTrack t, String param) {
        if (param.equals("interruptible")) {
            boolean val = t.interruptible != null ? t.interruptible : MusicConfigManager.uniInterruptible;
            return val ? "§aTrue" : "§cFalse";
        }
        return "§cFalse";
    }

    /**
     * The first toggle on an unset track writes the opposite of the global default, which makes
     * the value explicit.
     */
    private void toggleTrackBoolean(AudioTrack t, String param) {
        if (param.equals("interruptible")) {
            boolean current = t.interruptible != null ? t.interruptible : MusicConfigManager.uniInterruptible;
            t.interruptible = !current;
        }
    }

    /**
     * Only 2 shows as "Takes Over"; every other value shows as 1.
     */
    private String getRequireAllEventsLabel(int val) {
        if (val == 2) return "§a2 §7(Takes Over)";
        return "§b1 §7(Locked Until)"; 
    }

    /**
     * Alternates between 1 and 2; any value other than 1, such as 0, becomes 2.
     */
    private void cycleRequireAllEvents(AudioTrack t) {
        t.requireAllEvents = (t.requireAllEvents == 1) ? 2 : 1;
    }

    //Central removal handler.
    //In bulk mode the param is reset on every non-excluded track; if excluded tracks still
    //have it, it stays listed with their coverage and value.
    //Otherwise the edited target (track or bulkProxy) is reset directly.
    private void handleParamRemoval(String param, AudioTrack targetToEdit) {
        // Saves before removing, so other params' typed values are kept through the rebuild.
        save();
        // Close the coverage panel if it shows this param
        if (param.equals(coveragePanelParam)) {
            coveragePanelParam  = null;
            coveragePanelBounds = null;
        }
        // The key leaves both the list and the coverage map; it may come back below if excluded
        // tracks still carry it.
        activeTrackParams.remove(param);
        bulkParamCoverage.remove(param);
        boolean reAddedFromExcluded = false;
        if (selectedTrackId == null && selectedGroupSig != null && groupedTracks.containsKey(selectedGroupSig)) {
            Set<String> excluded = MusicConfigManager.EXCLUDED_BULK_TRACKS
                    .getOrDefault(selectedGroupSig, Collections.emptySet());
            List<AudioTrack> grp = groupedTracks.get(selectedGroupSig);
            for (AudioTrack t : grp) {
                if (!excluded.contains(t.fileName)) {
                    resetTrackParamToDefault(t, param);
                }
            }
            // Example: in a group of 6 with 2 excluded tracks that both set volume, removal resets
            // the 4 others. Volume stays listed with coverage 2, and the proxy takes the first
            // excluded track's value.
            if (!excluded.isEmpty()) {
                AudioTrack firstExcluded = null;
                int count = 0;
                for (AudioTrack t : grp) {
                    if (excluded.contains(t.fileName) && trackHasParam(t, param)) {
                        count++;
                        if (firstExcluded == null) firstExcluded = t;
                    }
                }
                if (count > 0) {
                    // Keep the param listed so the coverage tag reflects the excluded tracks.
                    activeTrackParams.add(param);
                    bulkParamCoverage.put(param, count);
                    copyParamToBulkProxy(firstExcluded, param);
                    reAddedFromExcluded = true;
                }
            }
        }
        // Resets the edit target only when the param was fully removed; otherwise the proxy keeps
        // the excluded track's value just copied in.
        if (!reAddedFromExcluded) {
            resetTrackParamToDefault(targetToEdit, param);
        }
        closeAllDropdowns();
        requestRebuild.run();
    }

    //Resets one param on one track back to the app-wide default.
    //Used so that re-adding a removed param never picks up stale leftover content from a previous fill.
    private void resetTrackParamToDefault(AudioTrack t, String param) {
        // Writes exactly the defaults that trackHasParam treats as unset, so a reset param no
        // longer counts toward coverage.
        if (param.equals("volume")) t.volume = 1.0f;
        if (param.equals("weight")) t.weight = 100;
        if (param.equals("play_once")) t.playBehavior = 0;
        if (param.equals("interruptible")) t.interruptible = null;
        if (param.equals("require_all_events")) t.requireAllEvents = 0;
        if (param.equals("loop_start")) t.loopStart = -1f;
        if (param.equals("loop_end")) t.loopEnd = -1f;
        // Start and end times reset to -1; trackHasParam reads any value at or below 0 as unset.
        if (param.equals("start_time")) t.startTime = -1f;
        if (param.equals("end_time")) t.endTime = -1f;
        if (param.equals("start_x")) t.startX = -1;
        if (param.equals("upgrade_delay")) t.upgradeDelay = 0f;
        if (param.equals("upgrade_fade_in")) t.upgradeFadeIn = -1f;
        if (param.equals("upgrade_fade_out")) t.upgradeFadeOut = -1f;
        if (param.equals("breakthrough_priority")) t.breakthroughPriority = MusicConfigManager.uniBreakthroughPriority;
        if (param.equals("interrupt_whitelist")) t.interruptWhitelist.clear();
        if (param.equals("target_events")) t.targetEvents.clear();
        if (param.equals("biomes")) t.allowedBiomes.clear();
    }
}
