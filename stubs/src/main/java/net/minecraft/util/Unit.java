// Stand-in for the server's net.minecraft.util.Unit: the value of a component that is only there
// or not.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
