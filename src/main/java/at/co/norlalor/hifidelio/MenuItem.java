/*
 * Immutable pair of an icon resource id and a title for one side-menu row.
 */
package at.co.norlalor.hifidelio;

/**
 * One row of the side menu: an icon resource and a title.
 */
public class MenuItem {

	private int icon;
	private String title;

	public MenuItem(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
