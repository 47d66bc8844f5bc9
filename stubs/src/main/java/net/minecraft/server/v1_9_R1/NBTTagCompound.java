// Stand-in for the server's net.minecraft.server.v1_9_R1.NBTTagCompound: the shared compound under
// this version's name.
package net.minecraft.server.v1_9_R1;

import java.util.Map;

public class NBTTagCompound extends net.minecraft.nbt.NBTTagCompound {

    public NBTTagCompound() {
    }

    NBTTagCompound(Map<String, Object> map) {
        super(map);
    }
}
