/*
 * Holds the app's internal files directory as a static string and derives the database folder from
 * it. onCreate must run before the getters; until then, or if reading the directory fails, both
 * getters return an empty string.
 */
package cz.raltaria.profesak.api;

import android.content.Context;

public class Folders
{
	private static String mainAppFolder = "";

	//---------------------------------------------------------------------------------
	public static void onCreate(Context context)
	{
		try
		{
			mainAppFolder = context.getFilesDir().getAbsolutePath(); // internal memory
		}
		catch (Exception ex)
		{
			mainAppFolder = "";
		}
	}

	//---------------------------------------------------------------------------------
	public static String getDatabasePath()
	{
		// An empty root gives an empty database path rather than the bare "/Database".
		if (mainAppFolder.isEmpty()) return "";
		else return mainAppFolder + "/Database";
	}

	//---------------------------------------------------------------------------------
	public static String getRootPath()	
	{
		return mainAppFolder;
	}
}
