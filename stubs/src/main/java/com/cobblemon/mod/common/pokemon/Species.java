// Stand-in for Cobblemon's Species; not the real mod.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Species {
    private final String name;
    private final ResourceLocation id;
    private final Set<String> labels;
    private final List<ElementalType> types;
    private final FormData standardForm;
    private final List<Species> evolutions = new ArrayList<>();
    private Species preEvolution;

    public Species(String name, ResourceLocation id, Set<String> labels, List<ElementalType> types, FormData form) {
        this.name = name;
        this.id = id;
        this.labels = labels;
        this.types = types;
        this.standardForm = form;
    }

    /** Links an evolution both ways. */
    public void addEvolution(Species into) {
        // Evolutions here are plain links between species with no conditions; the real mod stores
        // evolution objects that carry their own requirements.
        evolutions.add(into);
        into.preEvolution = this;
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getResourceIdentifier() {
        return id;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public List<ElementalType> getTypes() {
        return types;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    public List<Species> getEvolutions() {
        return evolutions;
    }

    public Species getPreEvolution() {
        return preEvolution;
    }
}
