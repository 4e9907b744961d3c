/**
 * Damage rules shared by the objects.
 */
final class DamageRules {

    private DamageRules() {
    }

    /**
     * Damage of the player's special attack that is about to land (source 12); zero or less means
     * there is none to apply.
     */
    static int pendingDamage() {
        // Reads the player's static field on every call; nothing here resets it.
        return PlayerActor.specialDamage;
    }
}
