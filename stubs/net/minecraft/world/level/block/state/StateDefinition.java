// Stand-in for Minecraft's StateDefinition: only its Builder, which collects a block's properties.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    public static class Builder<O, S> {
        public final List<Property<?>> properties = new ArrayList<>();

        /** Mojmap: add. */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) properties.add(p);
            return this;
        }
    }
}
