/*
 * Chooses the next track for a MusicEvent and remembers one suspended track per event name.
 * getOptimalPlaylist filters the event's playlist by requireAllEvents mode and biome, and
 * selectNextTrack narrows that list through AudioMemory.filterAvailableTracks and then picks by
 * weight. getSuspendedTrack and getSuspendedTimestamp need hasSuspendedTrack to have returned true
 * first.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PlaylistManager {

    private final Map<String, SuspendedTrack> suspendedMemory = new HashMap<>();
    private final Random random = new Random();

    /**
     * Mode-2 tracks whose targetEvents are all active take precedence, and only those with the
     * most targets are kept: with met mode-2 tracks of 1 and 3 targets, only the 3-target ones
     * remain. The biome check runs after this choice, so the result can be empty. If no mode-2
     * track is met, mode 0 is always eligible, mode 1 only when all its targets are active, and
     * mode 2 is ignored.
     */
    public List<AudioTrack> getOptimalPlaylist(MusicEvent event) {
        List<AudioTrack> validComboCandidates = new ArrayList<>();
        int maxTakeoverSpecificity = -1;

        for (AudioTrack track : event.playlist) {
            if (track.requireAllEvents == 2 && allConditionsMet(track)) {
                int specificity = track.targetEvents.size();
                if (specificity > maxTakeoverSpecificity) {
                    maxTakeoverSpecificity = specificity;
                }
            }
        }

        if (maxTakeoverSpecificity > -1) {
            for (AudioTrack track : event.playlist) {
                if (track.requireAllEvents == 2 && allConditionsMet(track) && track.targetEvents.size() == maxTakeoverSpecificity) {
                    if (biomeAllowed(track)) validComboCandidates.add(track);
                }
            }
        } else {
            for (AudioTrack track : event.playlist) {
                if (!biomeAllowed(track)) continue;

                if (track.requireAllEvents == 0) {
                    validComboCandidates.add(track);
                } else if (track.requireAllEvents == 1 && allConditionsMet(track)) {
                    validComboCandidates.add(track);
                }
            }
        }
        return validComboCandidates;
    }

    private boolean biomeAllowed(AudioTrack track) {
        // A missing or empty biome list, or an unknown current biome, allows the track.
        if (track.allowedBiomes == null || track.allowedBiomes.isEmpty()) return true;
        String currentBiomeId = ContextEvaluator.currentBiomeId;
        if (currentBiomeId == null) return true;
        return PriorityEngine.matchesBiomeList(track.allowedBiomes, currentBiomeId);
    }

    private boolean allConditionsMet(AudioTrack track) {
        // A track with no targetEvents counts as met.
        for (String requiredEvent : track.targetEvents) {
            if (!PriorityEngine.currentlyActiveEventNames.contains(requiredEvent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when nothing is eligible. For example, weights 1 and 3 give a total of 4;
     * nextInt returns 0 to 3, so 0 picks the first track and 1 to 3 the second. A total of 0 or
     * less picks the first available track.
     */
    public AudioTrack selectNextTrack(MusicEvent event) {
        List<AudioTrack> optimal = getOptimalPlaylist(event);
        if (optimal == null || optimal.isEmpty()) return null;

        List<AudioTrack> available = AudioMemory.filterAvailableTracks(event, optimal);

        if (available.isEmpty()) {
            // No track passed the availability filter
            return null;
        }

        // Weighted random selection
        int totalWeight = 0;
        for (AudioTrack track : available) totalWeight += track.weight;
        
        if (totalWeight <= 0) return available.get(0);

        int randomValue = random.nextInt(totalWeight);
        int currentWeight = 0;

        for (AudioTrack track : available) {
            currentWeight += track.weight;
            if (randomValue < currentWeight) {
                return track;
            }
        }
        return available.get(0);
    }

    public void suspendTrack(MusicEvent event, AudioTrack track, float timestampSeconds) {
        // Stores nothing unless one of the flags is set; without resumeFromTimestamp the time
        // saved is 0, so the track restarts from the beginning. A new entry replaces the event's
        // earlier one.
        if (event.rememberTrack || event.resumeFromTimestamp) {
            float timeToSave = event.resumeFromTimestamp ? timestampSeconds : 0.0f;
            suspendedMemory.put(event.eventName, new SuspendedTrack(track, timeToSave));
        }
    }

    public void clearAllSuspensions() {
        suspendedMemory.clear();
    }

    public boolean hasSuspendedTrack(MusicEvent event) {
        return suspendedMemory.containsKey(event.eventName);
    }

    public AudioTrack getSuspendedTrack(MusicEvent event) {
        return suspendedMemory.get(event.eventName).track;
    }

    public float getSuspendedTimestamp(MusicEvent event) {
        return suspendedMemory.get(event.eventName).timestampSeconds;
    }

    public void clearSuspendedTrack(MusicEvent event) {
        suspendedMemory.remove(event.eventName);
    }

    private static class SuspendedTrack {
        final AudioTrack track;
        final float timestampSeconds;

        SuspendedTrack(AudioTrack track, float timestampSeconds) {
            this.track = track;
            this.timestampSeconds = timestampSeconds;
        }
    }
}
