/**
 * Small conversions of level data.
 */
final class Util {

    private Util() {
    }

    /** A level record value in whole pixels (a speed, say) as 8.8 fixed point: 3 gives 768. */
    static int convert(short pixels) {
        return GameCanvas.toFixed(pixels);
    }
}
