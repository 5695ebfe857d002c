/*
 * Holds ten mutable public static int values, rising from 2131230875 at drawableA to 2131231128 at
 * drawableJ; because none is final, they are read at run time, not inlined.
 */
package app.resid;

public abstract class DrawableIds {

	public static int drawableA = 2131230875;

	public static int drawableB = 2131231006;

	public static int drawableC = 2131231008;

	public static int drawableD = 2131231092;

	public static int drawableE = 2131231093;

	public static int drawableF = 2131231094;

	public static int drawableG = 2131231103;

	public static int drawableH = 2131231106;

	public static int drawableI = 2131231112;

	public static int drawableJ = 2131231128;

}
