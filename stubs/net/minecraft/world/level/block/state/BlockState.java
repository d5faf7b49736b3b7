// Stand-in for Minecraft's BlockState: a block with a value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unlike Minecraft, where each combination of values is one precomputed, shared state, this stub
 * builds a new state on every setValue call, so equal states need not be the same object and
 * equals compares contents instead.
 */
public final class BlockState {
    private final Block block;
    /** By property name, as the game orders them. */
    private final TreeMap<String, Comparable<?>> values;
    private final Map<String, Property<?>> properties;

    public BlockState(Block block, Map<String, Property<?>> properties, TreeMap<String, Comparable<?>> values) {
        this.block = block;
        this.properties = properties;
        this.values = values;
    }

    /** Mojmap: getBlock. */
    public Block m_60734_() { return block; }
    /** Mojmap: isAir. */
    public boolean m_60795_() { return block.properties().air; }

    /** Mojmap: getValue; a property the block does not have throws, as in the game. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        if (properties.get(p.getName()) != p) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) values.get(p.getName());
    }

    /** Mojmap: setValue. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V v) {
        if (properties.get(p.getName()) != p) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + block);
        TreeMap<String, Comparable<?>> copy = new TreeMap<>(values);
        copy.put(p.getName(), v);
        return new BlockState(block, properties, copy);
    }

    /** Forge: isFlammable. */
    public boolean isFlammable(Level level, BlockPos pos, Direction face) { return block.properties().flammable; }

    /** The state printed as id[prop=value,...], read back. */
    public static BlockState parse(String text) {
        int b = text.indexOf('[');
        BlockState s = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(b < 0 ? text : text.substring(0, b))).m_49966_();
        if (b >= 0) for (String kv : text.substring(b + 1, text.length() - 1).split(",")) {
            String[] f = kv.split("=");
            s = s.with(s.properties.get(f[0]), f[1]);
        }
        return s;
    }

    private <T extends Comparable<T>> BlockState with(Property<T> p, String name) {
        for (T v : p.getPossibleValues()) if (p.getName(v).equals(name)) return m_61124_(p, v);
        throw new IllegalArgumentException(p + " has no value " + name);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    /** id[prop=value,...] */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        // Prints the registry id alone, where Minecraft's state prints Block{id} ahead of the
        // brackets.
        StringBuilder sb = new StringBuilder(String.valueOf(ForgeRegistries.BLOCKS.getKey(block)));
        if (!values.isEmpty()) {
            sb.append('[');
            values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=')
                    .append(((Property) properties.get(k)).getName((Comparable) v)));
            sb.append(']');
        }
        return sb.toString();
    }
}
