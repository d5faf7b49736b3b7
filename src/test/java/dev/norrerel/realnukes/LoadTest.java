/*
 * Boots the mod as the host does, then checks what it registered under the realnukes namespace. It
 * also checks that only one creative tab received its items and that the TP180 menu has a screen
 * bound.
 */
package dev.norrerel.realnukes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import dev.norrerel.realnukes.example.Example;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

class LoadTest {
    /**
     * Keeps the paths of keys whose namespace is realnukes, dropping every vanilla entry.
     */
    private static Set<String> ours(IForgeRegistry<?> registry) {
        return registry.getKeys().stream().filter(k -> k.getNamespace().equals("realnukes")).map(ResourceLocation::getPath)
                .collect(Collectors.toSet());
    }

    @Test
    void bootRegistersEverythingAndFillsOnlyTheCombatTab() {
        // boot runs its steps once per JVM; a repeat call returns at once.
        Example.boot();
        assertEquals(Set.of("b83", "f485", "r8r943", "firing_set_8r943", "sn1044a", "sn2080c", "tp180", "1r4v"), ours(ForgeRegistries.BLOCKS));
        assertEquals(29, ours(ForgeRegistries.ITEMS).size());
        assertEquals(Set.of("tp180"), ours(ForgeRegistries.MENU_TYPES));

        // The key CreativeModeTabs.f_256797_ must hold exactly the 29 items, one entry each, and
        // every other tab must get nothing.
        List<Item> combat = Example.TABS.get(CreativeModeTabs.f_256797_);
        assertEquals(29, combat.size());
        assertEquals(ours(ForgeRegistries.ITEMS), combat.stream().map(i -> ForgeRegistries.ITEMS.getKey(i).getPath()).collect(Collectors.toSet()));
        Example.TABS.forEach((tab, items) -> assertTrue(tab == CreativeModeTabs.f_256797_ || items.isEmpty(), tab + " got " + items));

        assertNotNull(RealNukes.TP180_MENU.get());
        // Bound during the client setup that boot posts after registration.
        assertTrue(MenuScreens.isBound(RealNukes.TP180_MENU.get()));
    }
}
