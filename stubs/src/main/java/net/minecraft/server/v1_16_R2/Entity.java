// Stand-in for the server's net.minecraft.server.v1_16_R2.Entity: the shared entity under this
// version's name.
package net.minecraft.server.v1_16_R2;

public class Entity extends net.minecraft.world.entity.Entity {
}
