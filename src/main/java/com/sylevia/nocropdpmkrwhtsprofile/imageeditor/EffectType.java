/*
 * Lists the editor's effects, pairing each framework EffectFactory name with the parameters
 * RenderSurface sets before applying it. NONE has no name, and the source is drawn unchanged.
 */
package com.sylevia.nocropdpmkrwhtsprofile.imageeditor;

import android.media.effect.EffectFactory;

/** The editor's effects, each with its framework effect and parameter values (NONE has none). */
public enum EffectType {
    NONE(null),
    AUTO_FIX(EffectFactory.EFFECT_AUTOFIX, "scale", 0.5f),
    CONTRAST(EffectFactory.EFFECT_CONTRAST, "contrast", 1.5f),
    DOCUMENTARY(EffectFactory.EFFECT_DOCUMENTARY),
    FILL_LIGHT(EffectFactory.EFFECT_FILLLIGHT, "strength", 0.8f),
    FISH_EYE(EffectFactory.EFFECT_FISHEYE, "scale", 0.5f),
    GRAY_SCALE(EffectFactory.EFFECT_GRAYSCALE),
    LOMISH(EffectFactory.EFFECT_LOMOISH),
    SATURATE(EffectFactory.EFFECT_SATURATE, "scale", 0.5f),
    SEPIA(EffectFactory.EFFECT_SEPIA),
    SHARPEN(EffectFactory.EFFECT_SHARPEN, "scale", 0.5f),
    TEMPERATURE(EffectFactory.EFFECT_TEMPERATURE, "scale", 0.9f),
    VIGNETTE(EffectFactory.EFFECT_VIGNETTE, "scale", 0.5f),
    CROSS_PROCESS(EffectFactory.EFFECT_CROSSPROCESS),
    /**
     * Two parameters in one list: names sit at even indexes, each followed by its value.
     */
    BLACK_WHITE(EffectFactory.EFFECT_BLACKWHITE, "black", 0.1f, "white", 0.7f);

    /** The framework's effect name, or null for NONE. */
    final String effectName;
    /** Parameter names and values, in pairs. */
    final Object[] parameters;

    /**
     * The varargs must alternate a String name and a value. RenderSurface casts every even element
     * to String and reads the next element as its value, so the count must be even.
     */
    EffectType(String effectName, Object... parameters) {
        this.effectName = effectName;
        this.parameters = parameters;
    }
}
