/*
 * Holds one album's id, title and interpret, plus two checkbox flags for selection in the UI. Both
 * flags start false and change only through their setters. toContentValues turns just the title
 * and interpret into a ContentValues map.
 */
package at.co.norlalor.hifidelio;

import android.content.ContentValues;

public class AlbumData {
    private long albumId;
    private String title;
    private String interpret;
    /**
     * Both checkbox flags are UI state only: toContentValues leaves them out, and it leaves out
     * albumId too.
     */
    private boolean checkboxVisible=false;
    private boolean checkboxChecked=false;

    public AlbumData(long albumId, String title, String interpret){
        this.albumId = albumId;
        this.title = title;
        this.interpret = interpret;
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

    public String getTitle() {
        return title;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getInterpret() {
        return interpret;
    }

    /**
     * Fills the keys albumartist and albumartistsort from interpret and album from title. The date
     * key is always the string "0".
     */
    public ContentValues toContentValues(){
        ContentValues data = new ContentValues();
        data.put("albumartist", interpret);
        data.put("album", title);
        data.put("albumartistsort", interpret);
        data.put("date", "0");
        return data;
    }
}
