/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package sg.mivilin.rpsrunner;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "sg.mivilin.rpsrunner.permission.C2D_MESSAGE";
	}

}
