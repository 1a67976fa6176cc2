package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.evaluator.PriorityEngine;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.fail;

/** A fresh client in a world with the config screen open; the player's clicks and typing. */
abstract class ScreenTestBase {
    @TempDir Path gameDir;
    Minecraft mc;
    Path toml;

    @BeforeEach
    void openScreen() throws IOException {
        mc = new Minecraft(gameDir.toFile());
        mc.loadWorld("Test", null);
        // The controller and engine keep static state between tests, so both are reset before each
        // one.
        AudioController.hardReset();
        PriorityEngine.hardReset();
        Path audios = Files.createDirectories(gameDir.resolve("config/music_events/audios"));
        // Copied from test resources so that file pickers list a "tone" entry.
        try (InputStream tone = getClass().getResourceAsStream("/tone.ogg")) { Files.copy(tone, audios.resolve("tone.ogg")); }
        toml = gameDir.resolve("config/music_events/music_events.toml");
        Files.writeString(toml, initialToml());
        MusicConfigManager.setGameDirectory(gameDir);
        MusicConfigManager.reload();
        // currentTab is static. Resetting it starts every test on tab 0, the Universal tab.
        MusicConfigScreen.currentTab = 0;
        // A fixed window size keeps widget positions the same on every run.
        mc.windowWidth = 1920;
        mc.windowHeight = 1080;
        mc.setScreen(new MusicConfigScreen(null));
    }

    String initialToml() { return "[universal]\n"; }

    /** The first visible widget whose text contains the label (a button's message or a box's value). */
    AbstractWidget widget(String label) {
        for (var child : mc.screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && text(w).contains(label)) return w;
        }
        // fail throws, so this return never completes. It only satisfies the return type.
        return fail("no widget '" + label + "' in " + labels());
    }

    static String text(AbstractWidget w) { return w instanceof EditBox box ? box.getValue() : w.getMessage().getString(); }

    String labels() {
        StringBuilder sb = new StringBuilder();
        for (var child : mc.screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) sb.append(String.format("%n  %s '%s' @%d,%d %dx%d%s", w.getClass().getSimpleName(), text(w), w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.active ? "" : " (inactive)"));
        }
        return sb.toString();
    }

    /** The widgets right of this label in its row (label text is drawn 6 px below the row top), left to right. */
    java.util.List<AbstractWidget> row(String label) {
        // The first drawn string that equals the label exactly is used.
        var drawn = screenText().stream().filter(s -> s.text().equals(label)).findFirst().orElseGet(() -> fail("no label " + label + " in " + screenText().stream().map(t -> t.text()).toList()));
        // Only widgets whose top is exactly 6 px above the label's y, and right of it, belong to
        // the row.
        return mc.screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.visible && w.getY() == drawn.y() - 6 && w.getX() > drawn.x())
                .map(c -> (AbstractWidget) c).sorted(java.util.Comparator.comparingInt(AbstractWidget::getX)).toList();
    }

    /** Opens "[+] Add (Bulk) Parameter", narrows its picker by typing, picks the parameter and clicks away. */
    void addParam(String param) {
        click("Parameter");
        type(param);
        pick(param);
        clickAway();
    }

    /**
     * The point (2,2) is expected to hit no widget. Clicking there closes an open picker.
     */
    void clickAway() { mc.mouseClick(2, 2, 0); frame(); }

    void click(AbstractWidget w) { click(w, 0); }
    /**
     * The 2 px offset keeps the click inside the widget's bounds.
     */
    void click(AbstractWidget w, int button) { mc.mouseClick(w.getX() + 2, w.getY() + 2, button); frame(); }

    /** Draws a frame with the pointer away from everything (the game draws one after each input). */
    void frame() { mc.render(0, 0); }
    void click(String label) { click(widget(label)); }

    /** Clicks the row of an open picker that shows the text (picker rows are drawn text). */
    void pick(String text) { pick(text, 0); }
    void pick(String text, int button) {
        // The last match wins, which is the picker row drawn over any panel text beneath.
        // startsWith also accepts rows with trailing text after a space.
        var row = screenText().stream().filter(s -> s.text().equals(text) || s.text().startsWith(text + " ")).reduce((a, b) -> b)
                .orElseGet(() -> fail("no row '" + text + "' in " + screenText()));
        // The y + 2 offset lands on the text row and not its top edge.
        mc.mouseClick(row.x(), row.y() + 2, button);
        frame();
    }

    /**
     * Each call renders a frame with the pointer at 0,0.
     */
    java.util.List<net.minecraft.client.gui.GuiGraphics.DrawnString> screenText() { return mc.render(0, 0).strings; }

    void type(String text) { for (char c : text.toCharArray()) mc.typeChar(c); }

    /** Clicks into the box, empties it and types the text. */
    void typeInto(AbstractWidget box, String text) {
        click(box);
        mc.pressKey(269);
        // The count is read once, before any deletion, giving one key press per character of the
        // old value.
        for (int i = ((EditBox) box).getValue().length(); i > 0; i--) mc.pressKey(259);
        type(text);
    }

    String tomlText() throws IOException { return Files.readString(toml); }
}
