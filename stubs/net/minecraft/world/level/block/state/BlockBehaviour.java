// Stand-in for Minecraft's BlockBehaviour: its Properties, plus the table flags the stand-in world reads.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties {
        public float hardness, resistance;
        public boolean occludes = true, air, fluid, replaceable, solid = true, leaves, flammable;

        /** Mojmap: of. */
        public static Properties m_284310_() { return new Properties(); }
        /** Mojmap: strength(hardness, resistance). */
        public Properties m_60913_(float hardness, float resistance) { this.hardness = hardness; this.resistance = resistance; return this; }
        /** Mojmap: noOcclusion. */
        public Properties m_60955_() { occludes = false; return this; }
    }
}
