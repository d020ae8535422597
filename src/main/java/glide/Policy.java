/*
 * Turns 100-tick mean tick times into a penalty of 0 to 4 chunks: two windows in a row at 45 ms or
 * more add one, and four at 35 ms or less remove one.
 */
package glide;

final class Policy {
    int hot, cool, penalty;

    void sample(double mean) {
        hot = mean >= 45 ? hot + 1 : 0;
        cool = mean <= 35 ? cool + 1 : 0;
        if (hot >= 2) {
            penalty = Math.min(4, penalty + 1);
            hot = 0;
        }
        if (cool >= 4) {
            penalty = Math.max(0, penalty - 1);
            cool = 0;
        }
    }

    int target(int base) {
        // Base 12 with penalty 4 gives 8; base 8 gives 6.
        return Math.min(base, Math.max(6, base - penalty));
    }

    static int step(int current, int target) {
        return current + Integer.compare(target, current);
    }
}
