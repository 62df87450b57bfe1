/*
 * Holds one artist row for a list: a title and a subtitle that never change after construction,
 * plus checkbox visibility and checked state, both false until set.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

public class InterpretEntry {

    private String interpret;
    private String subtitle;
    private boolean checkboxVisible = false;
    private boolean checkboxChecked = false;



    public InterpretEntry(String title, String subtitle) {
        this.interpret = title;
        this.subtitle = subtitle;
    }

    /**
     * Returns the interpret field given as title in the constructor.
     */
    public String getTitle() {
        return interpret;
    }

    public String getSubtitle() {
        return subtitle;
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
}
