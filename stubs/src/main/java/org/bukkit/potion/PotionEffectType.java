/* Stand-in for the Paper server API: the potion effects the checks look at. */
package org.bukkit.potion;

public enum PotionEffectType { SPEED, JUMP_BOOST, LEVITATION, SLOW_FALLING }
