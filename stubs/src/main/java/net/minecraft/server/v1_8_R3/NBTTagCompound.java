// Stand-in for the server's net.minecraft.server.v1_8_R3.NBTTagCompound: the shared compound under
// this version's name.
package net.minecraft.server.v1_8_R3;

import java.util.Map;

public class NBTTagCompound extends net.minecraft.nbt.NBTTagCompound {

    public NBTTagCompound() {
    }

    NBTTagCompound(Map<String, Object> map) {
        super(map);
    }
}
