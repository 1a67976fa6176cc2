// Stand-in for the host (Mojang brigadier): collects suggestions for the text being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remaining.toLowerCase(); }

    public SuggestionsBuilder suggest(String text) {
        // Text equal to what is typed is kept here; Brigadier's builder drops it.
        result.add(text);
        return this;
    }

    public Suggestions build() { return new Suggestions(List.copyOf(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
