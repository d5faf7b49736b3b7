// Stand-in for Minecraft's Block: the hooks the mod overrides, with the game's defaults.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unlike the game's Block, this one does not implement ItemLike and has no asItem.
 */
public class Block extends BlockBehaviour {
    private final Properties properties;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        m_7926_(builder);
        Map<String, Property<?>> props = new LinkedHashMap<>();
        TreeMap<String, Comparable<?>> values = new TreeMap<>();
        for (Property<?> p : builder.properties) {
            props.put(p.getName(), p);
            values.put(p.getName(), p.getPossibleValues().get(0));
        }
        defaultState = new BlockState(this, props, values);
    }

    public Properties properties() { return properties; }

    /** Mojmap: createBlockStateDefinition. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    /** Mojmap: registerDefaultState. */
    protected final void m_49959_(BlockState state) { defaultState = state; }
    /** Mojmap: defaultBlockState. */
    public final BlockState m_49966_() { return defaultState; }
    /** Mojmap: getStateForPlacement. */
    public BlockState m_5573_(BlockPlaceContext ctx) { return m_49966_(); }
    /** Mojmap: setPlacedBy. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    /** Mojmap: onRemove. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {}
    /** Mojmap: attack. */
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {}
    /** Mojmap: use. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     net.minecraft.world.phys.BlockHitResult hit) { return InteractionResult.PASS; }
    /** Mojmap: getExplosionResistance. */
    public float m_7325_() { return properties.resistance; }

    @Override public String toString() { return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}
