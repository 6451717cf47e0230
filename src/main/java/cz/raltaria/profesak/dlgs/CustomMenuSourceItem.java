package cz.raltaria.profesak.dlgs;

/**
 * Resource title and icon for one source entry; icon defaults to -1.
 */
class CustomMenuSourceItem
{
	public String mName = "";	   // resource title
	public int mIconID = -1;	   // resource icon
}
