// Stand-in for the host (Minecraft): NBT comparison (expected is a subset of actual).
package net.minecraft.nbt;

public final class NbtUtils {
    /** Every key of an expected compound must match; with partial lists every expected element must be found. */
    public static boolean compareNbt(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag e) {
            CompoundTag a = (CompoundTag) actual;
            for (String key : e.getAllKeys()) {
                if (!compareNbt(e.get(key), a.get(key), partialLists)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag e && partialLists) {
            ListTag a = (ListTag) actual;
            if (e.elements.isEmpty()) return a.elements.isEmpty();
            for (Tag want : e.elements) {
                if (a.elements.stream().noneMatch(have -> compareNbt(want, have, true))) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
