// Stand-in for the server's net.minecraft.world.item.component.CustomModelData: the custom model
// data component, lists of floats, flags, strings and colours.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
}
