/*
 * Exposes a single public static int, read through the class name with no instance needed.
 */
package app.resid;

public abstract class AnimIds {

	public static int animA = 2131820546;

}
