// Stand-in for the Bukkit API: a player's four armour slots.
package org.bukkit.inventory;

public class PlayerInventory {
    private ItemStack helmet, chestplate, leggings, boots;

    public ItemStack getHelmet() {
        return helmet;
    }

    public ItemStack getChestplate() {
        return chestplate;
    }

    public ItemStack getLeggings() {
        return leggings;
    }

    public ItemStack getBoots() {
        return boots;
    }

    // Puts an armour piece into the slot its material names.
    public void equip(ItemStack item) {
        // Bukkit has no equip; it uses setHelmet and the like.
        String name = item.getType().name();
        if (name.endsWith("_HELMET")) helmet = item;
        else if (name.endsWith("_CHESTPLATE")) chestplate = item;
        else if (name.endsWith("_LEGGINGS")) leggings = item;
        else if (name.endsWith("_BOOTS")) boots = item;
        else throw new IllegalArgumentException(name + " is not armour");
    }
}
