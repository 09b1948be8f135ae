/*
 * Holds only a public, mutable TAG string naming this class's path.
 */
package managers.other;

public class Caster {
    public static String TAG = "managers.other.Caster";
}
