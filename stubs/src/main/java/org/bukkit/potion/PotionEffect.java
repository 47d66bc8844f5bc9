// Stand-in for the server's org.bukkit.potion.PotionEffect.
package org.bukkit.potion;

public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        // Bukkit rejects a null type here; this stub accepts it, and hashCode then throws.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PotionEffect)) {
            return false;
        }
        PotionEffect o = (PotionEffect) other;
        return type == o.type && duration == o.duration && amplifier == o.amplifier
                && ambient == o.ambient && particles == o.particles;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + duration * 7 + amplifier;
    }
}
