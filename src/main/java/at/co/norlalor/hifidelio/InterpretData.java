/*
 * Holds an artist name together with its list of albums, plus two flags recording whether a
 * checkbox for this entry is shown and whether it is checked. Both flags start false.
 */
package at.co.norlalor.hifidelio;

import java.util.ArrayList;

public class InterpretData {

	private String interpret_name;
	private ArrayList<AlbumData> albumData;
	private boolean checkboxVisible = false;
	private boolean checkboxChecked = false;
	
	public InterpretData(String interpret_name, ArrayList<AlbumData> albumData){
		this.interpret_name = interpret_name;
		// Keeps the given list reference, so changes made through getAlbumData affect the caller's
		// list.
		this.albumData = albumData;
	}

	
	public boolean isCheckboxVisible() {
		return checkboxVisible;
	}
	
	public void setCheckboxVisible(boolean checkboxVisible) {
		this.checkboxVisible = checkboxVisible;
	}


	public boolean isCheckboxChecked() {
		return checkboxChecked;
	}


	public void setCheckboxChecked(boolean checkboxChecked) {
		this.checkboxChecked = checkboxChecked;
	}


	public String getInterpret_name() {
		return interpret_name;
	}


	public ArrayList<AlbumData> getAlbumData() {
		return albumData;
	}
}
