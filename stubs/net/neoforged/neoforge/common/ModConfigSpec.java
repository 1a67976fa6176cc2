// Stand-in for the host (NeoForge): a config's entries with defaults, ranges and comments; night-config checks and writes the file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final ConfigSpec rules;
    private final Map<List<String>, String> comments;
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(Builder builder) {
        this.rules = builder.rules;
        this.comments = builder.comments;
        this.values = builder.values;
    }

    /**
     * Reads the file if there is one, puts the default in for every missing, mistyped or
     * out-of-range value, writes the file back with the comments, and takes its values.
     */
    public void load(Path file) {
        this.file = file;
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            config.load();
            rules.correct(config);
            comments.forEach(config::setComment);
            config.save();
            for (ConfigValue<?> value : values) value.value = config.get(value.path);
        }
    }

    /** Writes the current values into the loaded file, keeping its comments. */
    public void save() {
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            config.load();
            for (ConfigValue<?> value : values) if (value.value != null) config.set(value.path, value.value);
            config.save();
        }
    }

    public static class Builder {
        private final ConfigSpec rules = new ConfigSpec(Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport()));
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            // Popping with no open section throws IndexOutOfBoundsException here; NeoForge throws
            // IllegalArgumentException.
            section.remove(section.size() - 1);
            return this;
        }

        /** The comment of the next value. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            BooleanValue value = add(new BooleanValue(path(name), defaultValue), null);
            rules.define(value.path, defaultValue);
            return value;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            IntValue value = add(new IntValue(path(name), defaultValue), "Range: " + min + " ~ " + max);
            rules.defineInRange(value.path, defaultValue, min, max);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(this); }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value, String extraComment) {
            String text = comment == null ? extraComment : extraComment == null ? comment : comment + "\n" + extraComment;
            if (text != null) comments.put(value.path, text);
            comment = null;
            values.add(value);
            return value;
        }
    }

    /** A value of the config; before the file is loaded it gives its default. */
    public static class ConfigValue<T> {
        final List<String> path;
        private final T defaultValue;
        Object value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /**
         * Before load this gives the default; NeoForge throws IllegalStateException when the
         * config is not loaded.
         */
        @SuppressWarnings("unchecked")
        public T get() { return value == null ? defaultValue : (T) value; }

        /** Sets the value; {@link ModConfigSpec#save()} writes it to the file. */
        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) { super(path, defaultValue); }
    }
}
