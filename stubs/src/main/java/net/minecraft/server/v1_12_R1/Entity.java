// Stand-in for the server's net.minecraft.server.v1_12_R1.Entity: the shared entity under this
// version's name.
package net.minecraft.server.v1_12_R1;

public class Entity extends net.minecraft.world.entity.Entity {
}
