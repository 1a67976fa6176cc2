/*
 * Holds one playable track's settings as public fields, with only trackId and fileName fixed after
 * construction. Its playBehavior value picks which AudioMemory level remembers and filters the
 * track.
 */
package com.telrivio.music_events.audio;

import java.util.ArrayList;
import java.util.List;

public class AudioTrack {
    public final String trackId;
    public final String fileName;
    public float volume;
    public int weight;
    public int requireAllEvents;
    public List<String> targetEvents;
    public float upgradeDelay;
    public float upgradeFadeIn;
    public float upgradeFadeOut;
    public float startTime;
    public float endTime;
    public int startX;
    public float loopStart;
    public float loopEnd;
    /**
     * Values 1 to 5 select an AudioMemory level. Any other value means the track is never
     * remembered or filtered there.
     */
    public int playBehavior;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    public Boolean interruptible;
    public int breakthroughPriority;
    public List<String> interruptWhitelist;
    public List<String> allowedBiomes;

    /**
     * Copies targetEvents and interruptWhitelist into new lists, so later changes to the caller's
     * lists do not reach the track, and turns null into an empty list. endTime always starts at -1
     * and allowedBiomes starts empty, since no argument sets either.
     */
    public AudioTrack(String trackId, String fileName, float volume, int weight, int requireAllEvents,
                      List<String> targetEvents, float upgradeDelay, float upgradeFadeIn, float upgradeFadeOut,
                      float startTime, int startX, float loopStart, float loopEnd, int playBehavior,
                      Boolean interruptible, int breakthroughPriority, List<String> interruptWhitelist) {
        this.trackId = trackId;
        this.fileName = fileName;
        this.volume = volume;
        this.weight = weight;
        this.requireAllEvents = requireAllEvents;
        this.targetEvents = targetEvents != null ? new ArrayList<>(targetEvents) : new ArrayList<>();
        this.interruptWhitelist = interruptWhitelist != null ? new ArrayList<>(interruptWhitelist) : new ArrayList<>();
        this.upgradeDelay = upgradeDelay;
        this.upgradeFadeIn = upgradeFadeIn;
        this.upgradeFadeOut = upgradeFadeOut;
        this.startTime = startTime;
        this.endTime = -1.0f;
        this.startX = startX;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
        this.playBehavior = playBehavior;
        this.interruptible = interruptible;
        this.breakthroughPriority = breakthroughPriority;
        this.allowedBiomes = new ArrayList<>();
    }
}
