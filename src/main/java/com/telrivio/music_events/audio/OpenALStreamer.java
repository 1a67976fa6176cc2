/*
 * Streams Ogg Vorbis tracks through OpenAL by decoding them with STB Vorbis in fixed-size chunks
 * and cycling a small set of OpenAL buffers per source. createStream opens and decodes on the
 * calling thread. startAsyncDecode opens, seeks and decodes the first chunks on a background
 * thread and publishes them in pendingDecoded, and tryCommitDecodedStream then uploads them and
 * starts playback. updateStreams must be called repeatedly to refill buffers that have finished
 * playing, and every AudioStream is keyed by its OpenAL source id in ACTIVE_STREAMS until
 * stopAndClear or clearCaches releases its native resources.
 */
package com.telrivio.music_events.audio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class OpenALStreamer {
    /**
     * Counted in shorts across all channels, so a stereo chunk holds up to 32768 frames (65536 /
     * 2), about 0.74 s at 44100 Hz.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * At most this many chunks are queued on one source at a time.
     */
    private static final int BUFFER_COUNT = 3;

    /**
     * Keyed by OpenAL source id; a ConcurrentHashMap lets updateStreams iterate while streams are
     * added or removed.
     */
    public static final Map<Integer, AudioStream> ACTIVE_STREAMS = new ConcurrentHashMap<>();
    /**
     * Keyed by the name with ".ogg" appended, filled by both load paths; getTrackDuration returns
     * 0 for names not loaded yet.
     */
    private static final Map<String, Float> TRACK_DURATIONS = new ConcurrentHashMap<>();

    // Pre-decode system: incremented on every async request; stale results are discarded
    private static final AtomicInteger loadGeneration = new AtomicInteger(0);
    // Fully pre-decoded audio data, ready for buffer upload on the main thread
    private static volatile DecodedStreamData pendingDecoded = null;

    /** Holds pre-decoded PCM data for the first BUFFER_COUNT chunks of a track. */
    private static final class DecodedStreamData {
        final String safeFileName;
        final long decoderHandle;
        final int channels;
        final int sampleRate;
        final float duration;
        final ByteBuffer fileBuffer;
        /**
         * Decoder position in frames after the resume seek, used as the stream's starting
         * totalSamplesPlayed.
         */
        final long seekSampleOffset;
        /**
         * A null entry means decoding ended before that chunk, which happens with very short
         * tracks.
         */
        final ShortBuffer[] pcmBuffers = new ShortBuffer[BUFFER_COUNT];
        final int[] sampleCounts = new int[BUFFER_COUNT];
        final int generation;
        /**
         * Set to false only when not even the first chunk could be decoded.
         */
        boolean valid = true;

        /**
         * Takes ownership of the decoder handle and the file buffer. Whoever discards this object
         * must close the decoder and free fileBuffer, as well as the PCM buffers.
         */
        DecodedStreamData(String safeFileName, long decoderHandle, int channels, int sampleRate, float duration, ByteBuffer fileBuffer, long seekSampleOffset, int generation) {
            this.safeFileName = safeFileName;
            this.decoderHandle = decoderHandle;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.duration = duration;
            this.fileBuffer = fileBuffer;
            this.seekSampleOffset = seekSampleOffset;
            this.generation = generation;
        }

        /**
         * Frees only the PCM chunks; every discard path also closes the decoder and frees
         * fileBuffer itself.
         */
        void freeBuffers() {
            for (ShortBuffer sb : pcmBuffers) {
                if (sb != null) MemoryUtil.memFree(sb);
            }
        }
    }

    public static class AudioStream {
        public final int sourceId;
        public final long decoderHandle;
        public final int[] buffers;
        public final int channels, sampleRate;
        public final float duration;
        public boolean isFinished = false;
        public boolean isPaused = false;

        /**
         * Holds the whole Ogg file only for resource loads, because the memory decoder reads from
         * it while open; cleanup frees it after closing the decoder.
         */
        public java.nio.ByteBuffer fileBuffer = null;

        /**
         * Scratch buffer reused for every chunk; alBufferData copies the data, so it can be
         * overwritten by the next chunk.
         */
        private final ShortBuffer pcmBuffer;

        /**
         * Frames from buffers already unqueued, plus the starting offset after a seek;
         * getPlaybackPosition adds OpenAL's offset to this.
         */
        public long totalSamplesPlayed = 0;
        /**
         * Frames last uploaded into each buffer id, so unqueuing a buffer adds exactly its length
         * to totalSamplesPlayed.
         */
        public Map<Integer, Integer> bufferSampleCount = new java.util.HashMap<>();

        public AudioStream(int sourceId, long decoderHandle, int channels, int sampleRate, float duration) {
            this.sourceId = sourceId;
            this.decoderHandle = decoderHandle;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.duration = duration;
            this.buffers = new int[BUFFER_COUNT];
            AL10.alGenBuffers(buffers);
            this.pcmBuffer = org.lwjgl.system.MemoryUtil.memAllocShort(BUFFER_SIZE);
        }

        public void cleanup() {
            AL10.alSourceStop(sourceId);
            // Detaching the queue comes first, because OpenAL will not delete buffers still
            // attached to a source.
            AL10.alSourcei(sourceId, AL10.AL_BUFFER, 0);
            AL10.alDeleteBuffers(buffers);
            AL10.alDeleteSources(sourceId);

            STBVorbis.stb_vorbis_close(decoderHandle);
            org.lwjgl.system.MemoryUtil.memFree(pcmBuffer);

            if (fileBuffer != null) {
                org.lwjgl.system.MemoryUtil.memFree(fileBuffer);
            }
        }
    }

    /**
     * The player lookup and chat message run through mc.execute, so this can be called from the
     * decode worker thread; with no player the message is dropped, and any exception is swallowed.
     */
    private static void broadcastError(String message) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc != null) {
                mc.execute(() -> {
                    if (mc.player != null) {
                        mc.player.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("§c[Music Events] AUDIO ERROR: §e" + message), false);
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the new, already playing source id, or -1 after reporting an error. A name with ':'
     * is a resource location, otherwise a file under config/music_events/audios; for example
     * "boss" loads boss.ogg from disk, while "mymod:music/boss" loads the resource
     * mymod:music/boss.ogg.
     */
    public static int createStream(String fileName) {
        String safeFileName = fileName.endsWith(".ogg") ? fileName : fileName + ".ogg";
        
        boolean isResource = fileName.contains(":");
        java.io.File audioFile = null;

        if (!isResource) {
            audioFile = net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath().resolve("config/music_events/audios/" + safeFileName).toFile();
            if (!audioFile.exists()) {
                broadcastError("File not found on drive: " + safeFileName);
                return -1;
            }
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            long decoder = 0;

            java.nio.ByteBuffer byteBuffer = null;

            if (isResource) {
                try {
                    net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.parse(safeFileName);
                    java.util.Optional<net.minecraft.server.packs.resources.Resource> resOpt = net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(loc);

                    if (resOpt.isPresent()) {
                        java.io.InputStream is = resOpt.get().open();
                        byte[] bytes = is.readAllBytes();
                        is.close();
                        // The bytes are copied into native memory because the STB decoder needs a
                        // direct buffer; flip sets the limit to the file length.
                        byteBuffer = org.lwjgl.system.MemoryUtil.memAlloc(bytes.length);
                        byteBuffer.put(bytes);
                        byteBuffer.flip();

                        decoder = STBVorbis.stb_vorbis_open_memory(byteBuffer, error, null);
                    } else {
                        broadcastError("Resource not found: " + safeFileName);
                        return -1;
                    }
                } catch (Exception e) {
                    if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                    broadcastError("Failed to read resource: " + safeFileName);
                    return -1;
                }
            } else {
                // Disk files are decoded straight from their path, so fileBuffer stays null for
                // them.
                decoder = STBVorbis.stb_vorbis_open_filename(audioFile.getAbsolutePath(), error, null);
            }

            if (decoder == 0L) {
                if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                broadcastError("Corrupted OGG File: " + safeFileName);
                return -1;
            }

            // Allocated on the stack frame, so channels and sample rate are read from it before
            // the try block ends.
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(decoder, info);

            float duration = STBVorbis.stb_vorbis_stream_length_in_seconds(decoder);
            TRACK_DURATIONS.put(safeFileName, duration);

            int sourceId = AL10.alGenSources();
            // A relative source at the default position sits on the listener, so the track plays
            // at the same level wherever the player moves.
            AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);

            AudioStream stream = new AudioStream(sourceId, decoder, info.channels(), info.sample_rate(), duration);
            
            // The stream takes over the file bytes, and its cleanup frees them.
            stream.fileBuffer = byteBuffer;

            ACTIVE_STREAMS.put(sourceId, stream);

            // Chunks that come back empty are not queued, because OpenAL refuses a queue that
            // holds an empty buffer.
            for (int i = 0; i < BUFFER_COUNT; i++) {
                if (streamBuffer(stream, stream.buffers[i])) AL10.alSourceQueueBuffers(sourceId, stream.buffers[i]);
            }

            AL10.alSourcePlay(sourceId);
            return sourceId;
        }
    }

    /**
     * Decodes the next chunk into the scratch buffer and uploads it to bufferId. For example, 1000
     * stereo frames set the limit to 2000 shorts and record 1000 for this buffer. Zero frames
     * means the decoder is exhausted: isFinished is set and false tells the caller to leave the
     * buffer unqueued.
     */
    private static boolean streamBuffer(AudioStream stream, int bufferId) {
        stream.pcmBuffer.clear();
        
        int samplesRead = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                stream.decoderHandle, stream.channels, stream.pcmBuffer);

        if (samplesRead == 0) {
            stream.isFinished = true;
            return false;
        }

        // Any channel count other than 1 is uploaded as stereo.
        int format = (stream.channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        stream.pcmBuffer.limit(samplesRead * stream.channels);
        
        AL10.alBufferData(bufferId, format, stream.pcmBuffer, stream.sampleRate);
        
        stream.bufferSampleCount.put(bufferId, samplesRead);
        return true;
    }

    /**
     * For each unfinished stream, every processed buffer is unqueued, its frame count added to the
     * position, refilled and requeued. Once streamBuffer reports the end, the stream is skipped on
     * later calls while its queued buffers drain.
     */
    public static void updateStreams() {
        for (AudioStream stream : ACTIVE_STREAMS.values()) {
            if (stream.isFinished) continue;

            int processed = AL10.alGetSourcei(stream.sourceId, AL10.AL_BUFFERS_PROCESSED);
            while (processed > 0) {
                int unqueuedBuffer = AL10.alSourceUnqueueBuffers(stream.sourceId);
                
                // Counted before refilling, because streamBuffer overwrites this buffer's entry.
                stream.totalSamplesPlayed += stream.bufferSampleCount.getOrDefault(unqueuedBuffer, 0);
                
                if (streamBuffer(stream, unqueuedBuffer)) {
                    AL10.alSourceQueueBuffers(stream.sourceId, unqueuedBuffer);
                }
                processed--;
            }

            if (!stream.isFinished) {
                // Restarts a source that ran out of queued data and stopped before this refill,
                // unless it was paused on purpose.
                if (!stream.isPaused && AL10.alGetSourcei(stream.sourceId, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                    AL10.alSourcePlay(stream.sourceId);
                }
            }
        }
    }

    /**
     * Seconds from unqueued frames plus OpenAL's offset within the current queue; for example
     * 65536 frames at 44100 Hz give about 1.486 s, and an offset of 0.3 s gives about 1.786 s.
     * Unknown ids return 0.
     */
    public static float getPlaybackPosition(int sourceId) {
        AudioStream stream = ACTIVE_STREAMS.get(sourceId);
        if (stream != null) {
            float baseSec = (float) stream.totalSamplesPlayed / (float) stream.sampleRate;
            float queuedOffsetSec = AL10.alGetSourcef(sourceId, AL11.AL_SEC_OFFSET);
            return baseSec + queuedOffsetSec;
        }
        return 0.0f;
    }

    public static void setPlaybackPosition(int sourceId, float seconds) {
        AudioStream stream = ACTIVE_STREAMS.get(sourceId);
        if (stream != null) {
            // Stopping and then detaching with AL_BUFFER 0 empties the queue, so all buffers can
            // be refilled from the new position.
            AL10.alSourceStop(sourceId);

            AL10.alSourcei(sourceId, AL10.AL_BUFFER, 0);

            // Clamped to just before the end: a 130 s request on a 120 s track becomes 119.9 s,
            // and a track of 0.1 s or less seeks to 0.
            if (seconds >= stream.duration) {
                seconds = stream.duration > 0.1f ? stream.duration - 0.1f : 0.0f;
            }
            if (seconds < 0.0f) seconds = 0.0f;

            boolean seekSuccess = STBVorbis.stb_vorbis_seek(stream.decoderHandle, (int)(seconds * stream.sampleRate));
            if (!seekSuccess) {
                // A failed seek rewinds to the start rather than leaving the decoder at an unknown
                // position.
                STBVorbis.stb_vorbis_seek(stream.decoderHandle, 0);
            }

            // Cleared so that updateStreams resumes refilling after a seek back from the end.
            stream.isFinished = false;
            // Uses the decoder's actual frame position, so position reads match where decoding
            // resumed.
            stream.totalSamplesPlayed = STBVorbis.stb_vorbis_get_sample_offset(stream.decoderHandle);

            for (int i = 0; i < BUFFER_COUNT; i++) {
                if (streamBuffer(stream, stream.buffers[i])) AL10.alSourceQueueBuffers(sourceId, stream.buffers[i]);
            }

            // A paused stream is left stopped with its new queue; once resume clears isPaused,
            // updateStreams starts it because it is not playing.
            if (!stream.isPaused) {
                AL10.alSourcePlay(sourceId);
            }
        }
    }

    public static boolean isStopped(int sourceId) {
        AudioStream stream = ACTIVE_STREAMS.get(sourceId);
        if (stream != null) {
            // True only once the decoder is exhausted and OpenAL has played the last queued
            // buffer; unknown ids count as stopped.
            return stream.isFinished && AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
        }
        return true;
    }

    public static float getTrackDuration(String fileName) {
        // Uses the same ".ogg" normalization as the loaders, so "boss" and "boss.ogg" read the
        // same entry.
        String safeFileName = fileName.endsWith(".ogg") ? fileName : fileName + ".ogg";
        return TRACK_DURATIONS.getOrDefault(safeFileName, 0f);
    }

    public static void setVolume(int sourceId, float volume) {
        // -1 is the failure value returned by the two stream-creating methods.
        if (sourceId != -1) {
            AL10.alSourcef(sourceId, AL10.AL_GAIN, volume);
        }
    }

    public static void pause(int sourceId) {
        AudioStream stream = ACTIVE_STREAMS.get(sourceId);
        if (stream != null) {
            // The flag stops updateStreams from restarting the paused source.
            stream.isPaused = true;
            AL10.alSourcePause(sourceId);
        }
    }

    public static void resume(int sourceId) {
        AudioStream stream = ACTIVE_STREAMS.get(sourceId);
        if (stream != null) {
            stream.isPaused = false;
            int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
            // A stopped source is not played here; updateStreams restarts it once isPaused is
            // false.
            if (state == AL10.AL_PAUSED || state == AL10.AL_INITIAL) {
                AL10.alSourcePlay(sourceId);
            }
        }
    }

    public static void stopAndClear(int sourceId) {
        // Removed from the map before cleanup, so updateStreams does not touch it after its
        // buffers are deleted.
        AudioStream stream = ACTIVE_STREAMS.remove(sourceId);
        if (stream != null) {
            stream.cleanup();
        }
    }

    // ============= Pre-Decode System =============

    /**
     * Starts async file read and decode on a background thread.
     * Decodes the first BUFFER_COUNT chunks to PCM so the main thread
     * only needs a fast alBufferData() upload when committing.
     */
    public static void startAsyncDecode(String fileName, float startTimestamp) {
        // The file check runs on the calling thread, so a missing file is reported without
        // starting a task.
        String safeFileName = fileName.endsWith(".ogg") ? fileName : fileName + ".ogg";
        boolean isResource = fileName.contains(":");
        java.io.File audioFile = null;

        if (!isResource) {
            audioFile = net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config/music_events/audios/" + safeFileName).toFile();
            if (!audioFile.exists()) {
                broadcastError("File not found: " + safeFileName);
                return;
            }
        }

        final java.io.File finalAudioFile = audioFile;
        // Each call gets a new generation. Any earlier task that sees a different value frees its
        // own resources, and any data it had already published is freed here.
        cancelPendingDecode();
        // cancelPendingDecode has already incremented the counter; this second increment is the
        // value the task compares against.
        final int gen = loadGeneration.incrementAndGet();

        // Runs on the common ForkJoinPool; every exit path after the decoder opens closes it and
        // frees the file bytes unless they are handed to pendingDecoded.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            long decoder = 0;
            java.nio.ByteBuffer byteBuffer = null;

            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);

                if (isResource) {
                    try {
                        net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.parse(safeFileName);
                        java.util.Optional<net.minecraft.server.packs.resources.Resource> resOpt =
                                net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(loc);

                        if (resOpt.isPresent()) {
                            try (java.io.InputStream is = resOpt.get().open()) {
                                byte[] bytes = is.readAllBytes();
                                byteBuffer = org.lwjgl.system.MemoryUtil.memAlloc(bytes.length);
                                byteBuffer.put(bytes);
                                byteBuffer.flip();
                            }
                            decoder = STBVorbis.stb_vorbis_open_memory(byteBuffer, error, null);
                        } else {
                            broadcastError("Resource not found: " + safeFileName);
                            return;
                        }
                    } catch (Exception e) {
                        if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                        broadcastError("Failed to read resource: " + safeFileName);
                        return;
                    }
                } else {
                    decoder = STBVorbis.stb_vorbis_open_filename(finalAudioFile.getAbsolutePath(), error, null);
                }

                if (decoder == 0L) {
                    if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                    broadcastError("Corrupted OGG File: " + safeFileName);
                    return;
                }

                // Heap-allocated and freed right after channels and sample rate are read.
                STBVorbisInfo info = STBVorbisInfo.malloc();
                STBVorbis.stb_vorbis_get_info(decoder, info);
                int channels = info.channels();
                int sampleRate = info.sample_rate();
                info.free();

                float duration = STBVorbis.stb_vorbis_stream_length_in_seconds(decoder);
                TRACK_DURATIONS.put(safeFileName, duration);

                // Seek to resume position before pre-decoding
                long seekSampleOffset = 0;
                if (startTimestamp > 0) {
                    // A request past the end is clamped: 200 s on a 180 s track seeks to 179.9 s,
                    // which is frame 7933590 at 44100 Hz.
                    float safeTs = Math.min(startTimestamp, duration > 0.1f ? duration - 0.1f : 0.0f);
                    safeTs = Math.max(safeTs, 0.0f);
                    STBVorbis.stb_vorbis_seek(decoder, (int) (safeTs * sampleRate));
                    // The decoder's reported frame position is kept rather than the requested one,
                    // so position reads match the audio.
                    seekSampleOffset = STBVorbis.stb_vorbis_get_sample_offset(decoder);
                }

                // Check if superseded before expensive decode work
                if (loadGeneration.get() != gen) {
                    STBVorbis.stb_vorbis_close(decoder);
                    if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                    return;
                }

                // Pre-decode the first BUFFER_COUNT chunks to PCM
                DecodedStreamData ds = new DecodedStreamData(safeFileName, decoder, channels, sampleRate,
                        duration, byteBuffer, seekSampleOffset, gen);

                for (int i = 0; i < BUFFER_COUNT; i++) {
                    // Each chunk gets its own native buffer, because all of them must stay alive
                    // until the commit.
                    ShortBuffer pcm = org.lwjgl.system.MemoryUtil.memAllocShort(BUFFER_SIZE);
                    int samplesRead = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm);

                    // When decoding stops early, the chunks decoded so far are kept; only a load
                    // with none at all is marked invalid, and tryCommitDecodedStream throws it away.
                    if (samplesRead == 0) {
                        org.lwjgl.system.MemoryUtil.memFree(pcm);
                        ds.valid = i > 0;
                        break;
                    }

                    // The limit is in shorts: frames times channels.
                    pcm.limit(samplesRead * channels);
                    ds.pcmBuffers[i] = pcm;
                    ds.sampleCounts[i] = samplesRead;
                }

                if (loadGeneration.get() != gen) {
                    ds.freeBuffers();
                    STBVorbis.stb_vorbis_close(decoder);
                    if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                    return;
                }

                // Volatile publish to the committing thread; a result overtaken after the check
                // above is freed by tryCommitDecodedStream's generation check or by the next
                // cancelPendingDecode.
                pendingDecoded = ds;

            } catch (Exception e) {
                if (decoder != 0L) STBVorbis.stb_vorbis_close(decoder);
                if (byteBuffer != null) org.lwjgl.system.MemoryUtil.memFree(byteBuffer);
                broadcastError("Failed to load: " + safeFileName + " — " + e.getMessage());
            }
        });
    }

    /**
     * If pre-decoded data is ready from the async thread, creates the OpenAL source
     * and uploads the PCM via alBufferData() — no blocking I/O.
     * Returns the new source ID, or -1 if no data is available yet.
     */
    public static int tryCommitDecodedStream() {
        // Reads the volatile field once and clears it, so the same data cannot be committed twice.
        DecodedStreamData ds = pendingDecoded;
        if (ds == null) return -1;

        pendingDecoded = null;

        // Stale or empty data is freed, and -1 is returned just like when nothing is ready yet.
        if (ds.generation != loadGeneration.get() || !ds.valid) {
            ds.freeBuffers();
            STBVorbis.stb_vorbis_close(ds.decoderHandle);
            if (ds.fileBuffer != null) org.lwjgl.system.MemoryUtil.memFree(ds.fileBuffer);
            return -1;
        }

        int sourceId = AL10.alGenSources();

        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            // The data is put back so that a later call can retry once a source can be created.
            pendingDecoded = ds;
            return -1;
        }

        AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);

        AudioStream stream = new AudioStream(sourceId, ds.decoderHandle, ds.channels, ds.sampleRate, ds.duration);
        stream.fileBuffer = ds.fileBuffer;
        // Starting at the seek offset makes getPlaybackPosition report track time from the resume
        // point.
        stream.totalSamplesPlayed = ds.seekSampleOffset;

        int format = (ds.channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;

        // Upload only — no file I/O, just buffer copies
        for (int i = 0; i < BUFFER_COUNT; i++) {
            // Null chunks are skipped, so no empty buffer is queued; each chunk is freed right
            // after upload because alBufferData copies it.
            if (ds.pcmBuffers[i] != null) {
                AL10.alBufferData(stream.buffers[i], format, ds.pcmBuffers[i], ds.sampleRate);
                AL10.alSourceQueueBuffers(sourceId, stream.buffers[i]);
                stream.bufferSampleCount.put(stream.buffers[i], ds.sampleCounts[i]);
                org.lwjgl.system.MemoryUtil.memFree(ds.pcmBuffers[i]);
            }
        }

        ACTIVE_STREAMS.put(sourceId, stream);
        AL10.alSourcePlay(sourceId);

        return sourceId;
    }

    /** Cancels any pending pre-decode work and frees its already decoded data. */
    public static void cancelPendingDecode() {
        // Incrementing first makes a running task fail its next generation check, so it frees its
        // own resources.
        loadGeneration.incrementAndGet();
        DecodedStreamData ds = pendingDecoded;
        pendingDecoded = null;
        if (ds != null) {
            ds.freeBuffers();
            STBVorbis.stb_vorbis_close(ds.decoderHandle);
            if (ds.fileBuffer != null) org.lwjgl.system.MemoryUtil.memFree(ds.fileBuffer);
        }
    }

    /**
     * Durations are forgotten too, so getTrackDuration returns 0 until a track is loaded again.
     */
    public static void clearCaches() {
        cancelPendingDecode();
        for (AudioStream stream : ACTIVE_STREAMS.values()) {
            stream.cleanup();
        }
        ACTIVE_STREAMS.clear();
        TRACK_DURATIONS.clear();
    }
}
