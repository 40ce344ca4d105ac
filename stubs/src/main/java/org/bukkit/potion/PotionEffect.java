/* Stand-in for the Paper server API: an active potion effect. */
package org.bukkit.potion;

public class PotionEffect {
    private final int amplifier;

    /** The amplifier is the level less one: Speed II has amplifier 1. */
    public PotionEffect(int amplifier) {
        this.amplifier = amplifier;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
