// Stand-in for Minecraft's Heightmap types: which blocks count for each map.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /**
         * Only three of Minecraft's types exist here; MOTION_BLOCKING and the two worldgen types
         * are absent.
         */
        WORLD_SURFACE, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        public boolean counts(BlockState state) {
            BlockBehaviour.Properties p = state.m_60734_().properties();
            return switch (this) {
                case WORLD_SURFACE -> !p.air;
                case MOTION_BLOCKING_NO_LEAVES -> (p.solid || p.fluid) && !p.leaves;
                case OCEAN_FLOOR -> p.solid;
            };
        }
    }
}
