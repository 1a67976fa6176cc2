/*
 * Settings slider that maps its 0.0–1.0 position to a vanilla music cooldown from 0 to 1200
 * seconds in 30-second steps. It starts from the stored ModConfig value, labels itself with the
 * snapped value, and writes the snapped seconds back to ModConfig when the slider applies its
 * value.
 */
package com.telrivio.music_events.client;

import com.telrivio.music_events.ModConfig;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class VanillaCooldownSlider extends AbstractSliderButton {
    private static final int MAX_SECONDS = 1200; // 20 mins
    private static final int STEP = 30; // Snap every 30 seconds

    public VanillaCooldownSlider(int x, int y, int width, int height) {
        // Start value mapped to 0.0 -> 1.0
        super(x, y, width, height, Component.empty(), (double) ModConfig.vanillaMusicCooldownSeconds / MAX_SECONDS);
        // Sets the label right away, so the current value shows before the first drag.
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        int seconds = getSnappedSeconds();
        // A snapped value of 0 reads as "Off" rather than "0:00".
        if (seconds == 0) {
            setMessage(Component.literal("Vanilla Music Cooldown: Off"));
        } else {
            int m = seconds / 60;
            int s = seconds % 60;
            setMessage(Component.literal(String.format("Vanilla Music Cooldown: %d:%02d", m, s)));
        }
    }

    @Override
    protected void applyValue() {
        ModConfig.vanillaMusicCooldownSeconds = getSnappedSeconds();
    }

    private int getSnappedSeconds() {
        // Rounds to whole seconds, then integer division snaps down: 0.41 gives 492, which snaps
        // to 480, shown as 8:00.
        int raw = (int) Math.round(this.value * MAX_SECONDS);
        // Snap down to a multiple of STEP
        return (raw / STEP) * STEP; 
    }
}
