/*
 * Holds six mutable public static ints, ascending from 2131099739 to 2131100596, read at run time
 * since none is final.
 */
package app.resid;

public abstract class IntegerIds {

	public static int integerA = 2131099739;

	public static int integerB = 2131100540;

	public static int integerC = 2131100565;

	public static int integerD = 2131100592;

	public static int integerE = 2131100593;

	public static int integerF = 2131100596;

}
