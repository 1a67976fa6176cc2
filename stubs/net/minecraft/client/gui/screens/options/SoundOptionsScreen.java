// Stand-in for the host (Minecraft): Options > Music & Sounds, a scrolling list of volume rows.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The options argument is ignored; Minecraft's screen reads volume settings from it.
 */
public class SoundOptionsScreen extends Screen {
    private final Screen lastScreen;
    public AbstractSelectionList<Object> list;

    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Music & Sounds"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        list = addWidget(new AbstractSelectionList<>() {});
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
