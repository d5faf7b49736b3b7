// Stand-in for Minecraft's CompoundTag: ints and strings, which is all the mod stores.
package net.minecraft.nbt;

import java.util.TreeMap;

public class CompoundTag {
    private final TreeMap<String, Object> values = new TreeMap<>();

    /** Mojmap: putInt / getInt (0 when missing). */
    public void m_128405_(String key, int v) { values.put(key, v); }
    public int m_128451_(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    /** Mojmap: putString / getString ("" when missing). */
    public void m_128359_(String key, String v) { values.put(key, v); }
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    /** Mojmap: contains. */
    public boolean m_128441_(String key) { return values.containsKey(key); }

    public CompoundTag copy() { CompoundTag t = new CompoundTag(); t.values.putAll(values); return t; }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
