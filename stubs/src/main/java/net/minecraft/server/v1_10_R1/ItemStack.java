// Stand-in for the server's net.minecraft.server.v1_10_R1.ItemStack: the shared stack under this
// version's name, with this version's compound as its tag.
package net.minecraft.server.v1_10_R1;

public class ItemStack extends net.minecraft.world.item.ItemStack {

    public static ItemStack createStack(NBTTagCompound root) {
        return (ItemStack) new ItemStack().load(root);
    }

    @Override
    public NBTTagCompound getTag() {
        return hasTag() ? new NBTTagCompound(super.getTag().asMap()) : null;
    }
}
