// Stand-in for Minecraft's Registry: ids to entries, plus tags; not the real game.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Registry<T extends Holder<T>> {
    private final Map<ResourceLocation, T> entries = new HashMap<>();
    private final Map<ResourceLocation, List<Holder<T>>> tags = new HashMap<>();
    private T defaultValue;

    public T register(String id, T value) {
        entries.put(ResourceLocation.tryParse(id), value);
        if (defaultValue == null) defaultValue = value;
        return value;
    }

    /** Adds entries, by id, to a tag. */
    public void tag(String tagId, String... ids) {
        List<Holder<T>> members = tags.computeIfAbsent(ResourceLocation.tryParse(tagId), k -> new ArrayList<>());
        for (String id : ids) members.add(entries.get(ResourceLocation.tryParse(id)));
    }

    public boolean containsKey(ResourceLocation id) {
        return entries.containsKey(id);
    }

    /** Unknown ids give the first registered entry, as a defaulted registry does. */
    public T get(ResourceLocation id) {
        return entries.getOrDefault(id, defaultValue);
    }

    public Optional<List<Holder<T>>> getTag(TagKey<T> key) {
        return Optional.ofNullable(tags.get(key.location()));
    }
}
