/*
 * Holds three mutable public static ints, ascending from 2131427330 to 2131427386 and read at run
 * time.
 */
package app.resid;

public abstract class RawIds {

	public static int rawA = 2131427330;

	public static int rawB = 2131427374;

	public static int rawC = 2131427386;

}
