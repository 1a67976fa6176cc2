/*
 * Shows a filterable pop-up list under or over a search box on the current screen and reports
 * picks to a callback. open builds the item list from the options, records usage counts from
 * activelyUsed and partiallyUsed, and decides whether the list grows upward or downward. render
 * then focuses the search box, rebuilds the filtered list when the query text changes, and draws
 * rows, scroll bar and tooltip while tracking hover. mouseClicked and mouseScrolled read the same
 * cached filtered list and scrollOffset that render maintains, so a click lands on the row that
 * was drawn. Multi-select mode keeps the menu open and edits usage counts and tooltip lists in
 * place, while single-select closes after a pick.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class SearchableDropdownWidget {
    /**
     * Top-left corner of the 20-pixel search bar; the item list is placed relative to it, either
     * below or above.
     */
    private int x, y;
    private final int width;
    private final int maxVisibleItems;

    private final Font font;

    //// Hover Tooltip Callback
    private Consumer<String> onHoverCallback = null;
    /**
     * Item under the mouse in the last frame, when it became the target, and whether the hover
     * listener has already been given it.
     */
    private String hoverTarget = null;
    private long hoverStartTime = 0;
    private boolean hoverFired = false;

    ////// MODES //////
    public boolean pausesBackgroundMusic = false;
    /**
     * In multi-select, a left-click on a used item adds one more use instead of clearing it, and a
     * right-click removes one use instead of all.
     */
    public boolean allowDuplicates = false;
    /**
     * When set, filtering ignores the query and shows every item, and open leaves the search text
     * as it was.
     */
    public boolean nameMode = false;
    /**
     * Last known over-menu state, so audio is paused or resumed only when the mouse crosses the
     * menu edge.
     */
    private boolean isMouseOverMenu = false;

    public void setHoverListener(Consumer<String> listener) {
        this.onHoverCallback = listener;
    }

    private final BiConsumer<String, Integer> onSelectCallback;

    private boolean isOpen = false;
    /**
     * Set by open and consumed by the next render, which gives keyboard focus to the search box.
     */
    private boolean focusPending = false;

    public boolean multiSelectMode = false;

    private int scrollOffset = 0;
    /**
     * render checks this for a "_PARAM" suffix to decide whether to show the tooltip event count.
     */
    private String currentTargetId = "";

    private boolean opensUpward = false;

    /**
     * Query that cachedFilteredItems was built from; null forces a rebuild on the next render.
     */
    private String lastQuery = null;
    private List<String> cachedFilteredItems = new ArrayList<>();

    private final List<String> allItems = new ArrayList<>();
    /**
     * Positive values count uses, -1 marks a partly used item, and a missing key means unused.
     */
    private final Map<String, Integer> usageCounts = new HashMap<>();
    private Map<String, List<String>> tooltips = new HashMap<>();
    /**
     * Entry added to or removed from an item's tooltip list when it is toggled in multi-select
     * mode.
     */
    private String activeContextNode = null;

    public final EditBox searchBox;

    /**
     * Case-insensitive substring match, with a placeholder row so the list is never empty, then
     * scrollOffset is clamped. Example: 12 matches and 8 visible rows give maxOffset 4, so an
     * offset of 6 becomes 4.
     */
    private void updateFilteredItems() {
        if (nameMode) {
            cachedFilteredItems = new ArrayList<>(allItems);
            if (cachedFilteredItems.isEmpty()) cachedFilteredItems.add("(No results)");
            lastQuery = searchBox.getValue();
            int maxOffset = Math.max(0, cachedFilteredItems.size() - maxVisibleItems);
            if (scrollOffset > maxOffset) scrollOffset = maxOffset;
            return;
        }
        String query = searchBox.getValue().toLowerCase();
        cachedFilteredItems = allItems.stream()
                .filter(item -> item.toLowerCase().contains(query))
                .collect(Collectors.toList());

        if (cachedFilteredItems.isEmpty()) {
            cachedFilteredItems.add("(No results)");
        }
        lastQuery = searchBox.getValue();
        int maxOffset = Math.max(0, cachedFilteredItems.size() - maxVisibleItems);
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
    }

    public SearchableDropdownWidget(Font font, int width, int maxVisibleItems, BiConsumer<String, Integer> onSelectCallback) {
        this.font = font;
        this.width = width;
        this.maxVisibleItems = maxVisibleItems;
        this.onSelectCallback = onSelectCallback;

        // Height 20 matches the bar drawn in render and the hit test in mouseClicked.
        this.searchBox = new EditBox(font, 0, 0, width, 20, Component.literal("Search..."));
        this.searchBox.setMaxLength(50);
        this.searchBox.visible = false;
        this.searchBox.active = false;
    }

    public void open(String id, int x, int y, List<String> options, List<String> activelyUsed) {
        open(id, x, y, options, activelyUsed, false, new HashMap<>(), null);
    }

    public void open(String id, int x, int y, List<String> options, List<String> activelyUsed, boolean multiSelectMode) {
        open(id, x, y, options, activelyUsed, multiSelectMode, new HashMap<>(), null);
    }

    public void open(String id, int x, int y, List<String> options, List<String> activelyUsed, boolean multiSelectMode, Map<String, List<String>> tooltips) {
        open(id, x, y, options, activelyUsed, null, multiSelectMode, tooltips, null);
    }

    public void open(String id, int x, int y, List<String> options, List<String> activelyUsed, List<String> partiallyUsed, boolean multiSelectMode, Map<String, List<String>> tooltips) {
        open(id, x, y, options, activelyUsed, partiallyUsed, multiSelectMode, tooltips, null);
    }

    public void open(String id, int x, int y, List<String> options, List<String> activelyUsed, boolean multiSelectMode, Map<String, List<String>> tooltips, String activeContextNode) {
        open(id, x, y, options, activelyUsed, null, multiSelectMode, tooltips, activeContextNode);
    }

    public void open(String id, int x, int y, List<String> options, List<String> activelyUsed, List<String> partiallyUsed, boolean multiSelectMode, Map<String, List<String>> tooltips, String activeContextNode) {
        this.isOpen = true;
        this.multiSelectMode = multiSelectMode;
        this.currentTargetId = id;
        this.x = x;
        this.y = y;
        this.scrollOffset = 0;
        // The map is kept by reference, so multi-select clicks change the caller's tooltip lists
        // and may add new keys.
        this.tooltips = tooltips != null ? tooltips : new HashMap<>();

        this.activeContextNode = activeContextNode;

        allItems.clear();
        for (String option : options) {
            // Single-select hides options already in use; multi-select keeps them so they can be
            // toggled off.
            if (!this.multiSelectMode && activelyUsed.contains(option)) continue;
            allItems.add(option);
        }
        if (allItems.isEmpty()) allItems.add("(No more options)");

        this.opensUpward = false;
        if (Minecraft.getInstance().screen != null) {
            int screenHeight = Minecraft.getInstance().screen.height;
            int expectedVisible = Math.min(allItems.size(), maxVisibleItems);
            int expectedHeight = expectedVisible * 15;
            // Opens upward only when the list would run past the bottom and the box is in the
            // lower half. Example: screen height 240, y 200 and 5 rows give 200+20+75=295 > 240
            // with 200 > 120, so it opens upward.
            if (y + 20 + expectedHeight > screenHeight && y > screenHeight / 2) this.opensUpward = true;
        }

        this.usageCounts.clear();
        for (String used : activelyUsed) {
            // Repeated entries in activelyUsed add up, giving the count shown as " xN".
            this.usageCounts.put(used, usageCounts.getOrDefault(used, 0) + 1);
        }
        if (partiallyUsed != null) {
            for (String partial : partiallyUsed) {
                if (!this.usageCounts.containsKey(partial)) {
                    // An item is marked partly used only if it is not already counted as fully
                    // used.
                    this.usageCounts.put(partial, -1);
                }
            }
        }
        if (!searchBox.getValue().equals(lastQuery)) updateFilteredItems();
        searchBox.setX(x);
        searchBox.setY(y);
        if (!nameMode) searchBox.setValue("");
        searchBox.visible = true;
        searchBox.active = true;
        this.focusPending = true;
        // Clearing lastQuery after the search text is reset makes the first render rebuild the
        // filter from the current text.
        lastQuery = null;
    }

    public void close() {
        this.isOpen = false;
        this.searchBox.visible = false;
        this.searchBox.active = false;
        this.searchBox.setFocused(false);
        // The listener gets null so anything it shows for a hovered item is cleared when the menu
        // closes.
        if (hoverTarget != null || hoverFired) {
            hoverTarget = null;
            hoverFired = false;
            if (onHoverCallback != null) onHoverCallback.accept(null);
        }
        // Resumes audio only if the mouse was over the menu, which is when it was paused.
        if (pausesBackgroundMusic && isMouseOverMenu) {
            isMouseOverMenu = false;
            AudioController.resumeFromMenu();
        }
    }

    public boolean isOpen() { return isOpen; }
    public String getCurrentTargetId() { return currentTargetId; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isOpen) return;
        if (focusPending) {
            this.searchBox.setFocused(true);
            if (Minecraft.getInstance().screen != null) {
                Minecraft.getInstance().screen.setFocused(this.searchBox);
            }
            focusPending = false;
        }

        graphics.pose().pushPose();
        // Pushing depth by 500 draws the menu above other widgets on the screen.
        graphics.pose().translate(0, 0, 500);
        graphics.fill(x, y, x + width, y + 20, 0xFF000000);
        searchBox.render(graphics, mouseX, mouseY, partialTick);
        if (!searchBox.getValue().equals(lastQuery)) updateFilteredItems();
        List<String> filteredItems = cachedFilteredItems;
        int maxOffset = Math.max(0, filteredItems.size() - maxVisibleItems);
        if (scrollOffset > maxOffset) scrollOffset = maxOffset;
        int itemHeight = 15;
        int visibleCount = Math.min(filteredItems.size(), maxVisibleItems);
        int totalHeight = visibleCount * itemHeight;
        // The list starts 2 pixels below the 20-pixel bar, or ends 2 pixels above its top when
        // opening upward.
        int listY = opensUpward ? y - totalHeight - 2 : y + 22;
        boolean isCurrentlyOverMenu;
        if (opensUpward) {
            // The over-menu area spans both the search bar and the list, in whichever order they
            // are stacked.
            isCurrentlyOverMenu = mouseX >= x && mouseX <= x + width && mouseY >= listY && mouseY < searchBox.getY() + 20;
        } else {
            isCurrentlyOverMenu = mouseX >= x && mouseX <= x + width && mouseY >= searchBox.getY() && mouseY < listY + totalHeight;
        }
        if (pausesBackgroundMusic && isCurrentlyOverMenu != isMouseOverMenu) {
            isMouseOverMenu = isCurrentlyOverMenu;
            if (isMouseOverMenu) AudioController.pauseForMenu();
            else AudioController.resumeFromMenu();
        }
        graphics.fill(x, listY, x + width, listY + totalHeight, 0xFF000000);
        graphics.renderOutline(x, listY, width, totalHeight, 0xFFAAAAAA);

        String hoveredInThisFrame = null;

        for (int i = 0; i < visibleCount; i++) {
            int actualIndex = i + scrollOffset;
            if (actualIndex >= filteredItems.size()) break;
            int itemY = listY + (i * itemHeight);

            String rawItemText = filteredItems.get(actualIndex);
            int count = usageCounts.getOrDefault(rawItemText, 0);

            // Used rows get a green tint and partly used rows an amber tint; placeholder rows
            // never get either.
            if (count > 0 && !rawItemText.equals("(No results)") && !rawItemText.equals("(No more options)")) {
                graphics.fill(x + 1, itemY, x + width - 1, itemY + itemHeight, 0xFF1A331A);
            } else if (count < 0 && !rawItemText.equals("(No results)") && !rawItemText.equals("(No more options)")) {
                graphics.fill(x + 1, itemY, x + width - 1, itemY + itemHeight, 0xFF2A1800);
            }

            if (mouseX >= x && mouseX <= x + width && mouseY >= itemY && mouseY < itemY + itemHeight) {
                graphics.fill(x + 1, itemY, x + width - 1, itemY + itemHeight, 0xFF555555);

                // Placeholder rows and "(Type manually)" are never reported as hover targets.
                if (!rawItemText.equals("(No results)") && !rawItemText.equals("(No more options)") && !rawItemText.equals("(Type manually)")) {
                    hoveredInThisFrame = rawItemText;
                }
            }

            String itemText = rawItemText;
            int textColor = 0xFFFFFF;
            if (!itemText.equals("(No results)") && !itemText.equals("(No more options)")) {
                boolean hasTooltip = tooltips.containsKey(itemText) && !tooltips.get(itemText).isEmpty();
                if (count > 0) {
                    textColor = 0x55FF55;
                    // A count of 3 appends " x3"; a count of 1 appends a check mark.
                    itemText += (count > 1) ? (" x" + count) : " \u2714";
                } else if (count < 0) {
                    textColor = 0xFFAA00;
                    itemText = "~ " + itemText;
                } else if (hasTooltip && !currentTargetId.endsWith("_PARAM")) {
                    textColor = 0xFFFFAA00;
                    itemText += " ! events: x" + tooltips.get(rawItemText).size();
                }
            }
            graphics.drawString(font, itemText, x + 5, itemY + 4, textColor, false);
        }

        //// UPDATE ROBUST HOVER TRIGGER
        if (!Objects.equals(hoverTarget, hoveredInThisFrame)) {
            hoverTarget = hoveredInThisFrame;
            hoverStartTime = System.currentTimeMillis();
            hoverFired = false;
            if (onHoverCallback != null) onHoverCallback.accept(null);
        }

        //// FIRE HOVER CALLBACK AFTER 50ms
        if (hoverTarget != null && !hoverFired && (System.currentTimeMillis() - hoverStartTime > 50)) {
            hoverFired = true;
            if (onHoverCallback != null) onHoverCallback.accept(hoverTarget);
        }

        // Drawn only when rows overflow, which also keeps maxOffset above zero for the division
        // below. Example: 20 items, 8 visible, height 120 give a 48-pixel thumb; offset 6 of 12
        // puts it 36 pixels down.
        if (filteredItems.size() > visibleCount) {
            int scrollBarHeight = (int) ((float) visibleCount / filteredItems.size() * totalHeight);
            int scrollYPos = listY + (int) ((float) scrollOffset / maxOffset * (totalHeight - scrollBarHeight));
            graphics.fill(x + width - 5, listY, x + width - 1, listY + totalHeight, 0xFF333333);
            graphics.fill(x + width - 5, scrollYPos, x + width - 1, scrollYPos + scrollBarHeight, 0xFF00FF00);
        }

        if (hoverTarget != null) {
            List<String> lines = new ArrayList<>();
            int outlineColor = 0xFFFFAA00;

            if (tooltips.containsKey(hoverTarget) && !tooltips.get(hoverTarget).isEmpty()) {
                lines.addAll(tooltips.get(hoverTarget));
            }

            // The right-click hint appears only in multi-select mode, for items that are in use.
            if (multiSelectMode && usageCounts.getOrDefault(hoverTarget, 0) > 0) {
                if (!lines.isEmpty()) lines.add("");
                lines.add("Right-click to unlist this option");
            }

            // Width fits the longest non-blank line with its "- " prefix plus 10 pixels; if that
            // would pass the right screen edge, the box moves to the left of the list.
            if (!lines.isEmpty()) {
                int maxW = 0;
                for (String l : lines) {
                    if (l.isEmpty()) continue;
                    maxW = Math.max(maxW, font.width("- " + l));
                }
                maxW += 10;
                // Blank separator lines still take a 15-pixel row even though nothing is drawn for
                // them.
                int th = lines.size() * 15 + 10;
                int tx = x + width + 5;
                int ty = mouseY - 10;

                if (Minecraft.getInstance().screen != null && tx + maxW > Minecraft.getInstance().screen.width) {
                    tx = x - maxW - 5;
                }

                graphics.pose().pushPose();
                graphics.pose().translate(0, 0, 100);
                graphics.fill(tx, ty, tx + maxW, ty + th, 0xF8000000);

                graphics.renderOutline(tx, ty, maxW, th, outlineColor);

                for (int j = 0; j < lines.size(); j++) {
                    if (lines.get(j).isEmpty()) continue;
                    graphics.drawString(font, "\u00A77- " + lines.get(j), tx + 5, ty + 5 + (j * 15), 0xFFFFFF, false);
                }
                graphics.pose().popPose();
            }
        }
        graphics.pose().popPose();
    }

    /**
     * Clicks on the search box return false so the EditBox can handle them; the list layout is
     * recomputed exactly as in render.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isOpen) return false;
        if (mouseX >= searchBox.getX() && mouseX <= searchBox.getX() + searchBox.getWidth() && mouseY >= searchBox.getY() && mouseY < searchBox.getY() + 20) {
            return false;
        }

        List<String> filteredItems = cachedFilteredItems;
        int itemHeight = 15;
        int visibleCount = Math.min(filteredItems.size(), maxVisibleItems);
        int totalHeight = visibleCount * itemHeight;
        int listY = opensUpward ? y - totalHeight - 2 : y + 22;

        if (mouseX >= x && mouseX <= x + width && mouseY >= listY && mouseY < listY + totalHeight) {
            // Example: a click 32 pixels into the list is row 2, and with scrollOffset 3 it
            // selects index 5.
            int clickedIndex = (int) ((mouseY - listY) / itemHeight) + scrollOffset;
            if (clickedIndex >= 0 && clickedIndex < filteredItems.size()) {
                String selected = filteredItems.get(clickedIndex);
                // Clicking a placeholder row closes the menu without calling the callback.
                if (selected.equals("(No more options)") || selected.equals("(No results)")) {
                    close();
                    return true;
                }
                if (multiSelectMode) {
                    int currentCount = usageCounts.getOrDefault(selected, 0);
                    if (button == 0) {
                        // The callback's second value is 1 when a use is removed and 0 when one is
                        // added.
                        if (currentCount > 0 && !allowDuplicates) {
                            usageCounts.put(selected, 0);
                            if (activeContextNode != null && tooltips.containsKey(selected)) {
                                tooltips.get(selected).remove(activeContextNode);
                            }
                            onSelectCallback.accept(selected, 1);
                        } else {
                            // Math.max turns a partly used -1 into a count of 1 instead of 0.
                            usageCounts.put(selected, Math.max(currentCount, 0) + 1);
                            if (activeContextNode != null) {
                                tooltips.computeIfAbsent(selected, k -> new ArrayList<>()).add(activeContextNode);
                            }
                            onSelectCallback.accept(selected, 0);
                        }
                    } else if (button == 1 && currentCount > 0) {
                        // Right-clicks act only on used items, removing one use or all of them
                        // depending on allowDuplicates.
                        int newCount = allowDuplicates ? currentCount - 1 : 0;
                        usageCounts.put(selected, newCount);
                        if (activeContextNode != null && tooltips.containsKey(selected)) {
                            tooltips.get(selected).remove(activeContextNode);
                        }
                        onSelectCallback.accept(selected, 1);
                    }
                    // Multi-select consumes the click but leaves the menu open for further
                    // toggles.
                    return true;
                }
                // In single-select the mouse button number is passed through as the callback's
                // second value.
                onSelectCallback.accept(selected,button);
                close();
                return true;
            }
        } else {
            close();
        }
        // A click outside the list closes the menu but returns false, so the caller can still
        // handle it.
        return false;
    }

    /**
     * Moves one row per scroll event, with positive delta scrolling up, and returns true only when
     * the offset actually changed.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!isOpen) return false;
        int filteredSize = cachedFilteredItems.size();
        if (filteredSize == 0) filteredSize = 1;
        int maxOffset = filteredSize - maxVisibleItems;
        if (maxOffset > 0) {
            if (delta > 0 && scrollOffset > 0) {
                scrollOffset--;
                return true;
            } else if (delta < 0 && scrollOffset < maxOffset) {
                scrollOffset++;
                return true;
            }
        }
        return false;
    }
}
