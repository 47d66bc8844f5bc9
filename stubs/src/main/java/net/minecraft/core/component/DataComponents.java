// Stand-in for the server's net.minecraft.core.component.DataComponents: the item components the
// project uses, each with its plain form (a compound as a map, flags as bytes, as NBT keeps them).
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

/**
 * Only three components exist here, each mapped to plain values, while the server's class defines
 * many more and ties each to a codec.
 */
@SuppressWarnings("unchecked")
public final class DataComponents {

    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            data -> data.copyTag().asMap(), plain -> CustomData.of(new CompoundTag((Map<String, Object>) plain)));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>(
            "minecraft:custom_model_data", DataComponents::modelDataToPlain, DataComponents::modelDataFromPlain);
    public static final DataComponentType<Unit> UNBREAKABLE = new DataComponentType<>("minecraft:unbreakable",
            unit -> new LinkedHashMap<String, Object>(), plain -> Unit.INSTANCE);

    private DataComponents() {
    }

    private static Object modelDataToPlain(CustomModelData data) {
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("floats", new ArrayList<>(data.floats()));
        plain.put("flags", new ArrayList<>(data.flags().stream().map(flag -> (byte) (flag ? 1 : 0)).toList()));
        plain.put("strings", new ArrayList<>(data.strings()));
        plain.put("colors", new ArrayList<>(data.colors()));
        return plain;
    }

    private static CustomModelData modelDataFromPlain(Object plain) {
        Map<String, List<?>> map = (Map<String, List<?>>) plain;
        return new CustomModelData(new ArrayList<>((List<Float>) map.get("floats")),
                new ArrayList<>(map.get("flags").stream().map(flag -> (Byte) flag != 0).toList()),
                new ArrayList<>((List<String>) map.get("strings")), new ArrayList<>((List<Integer>) map.get("colors")));
    }
}
