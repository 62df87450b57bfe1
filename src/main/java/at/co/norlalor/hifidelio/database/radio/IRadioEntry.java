/*
 * Holds a radio station's name and its stream URL, set once in the constructor and only read back
 * through the getters.
 */
package at.co.norlalor.hifidelio.database.radio;

/**
 * One stored radio favourite: the station's name and its stream URL.
 */
public class IRadioEntry {

    private String name;
    private String url;

    public IRadioEntry(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

}
