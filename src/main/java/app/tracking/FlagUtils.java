/*
 * hasFlag is true when every bit of flag is set in targetFlag, so a zero flag always matches;
 * anyFlagMatches is true when this holds for any entry.
 */
package app.tracking;

abstract class FlagUtils {
    public static boolean hasFlag(int flag, int targetFlag) {
        return (targetFlag & flag) == flag;
    }

    public static boolean anyFlagMatches(int[] flags, int targetFlag) {
        for (int i = 0; i < flags.length; i++) {
            if ((hasFlag(flags[i], targetFlag))) {
                return true;
            }
        }
        return false;
    }
}
