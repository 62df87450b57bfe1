/*
 * Holds a radio state's name and sender-list URL, and exposes a string-to-string sender map
 * through getSender.
 */
package at.co.norlalor.hifidelio.database.radio;

import java.net.URL;
import java.util.HashMap;

public class State {

    private String name;
    private HashMap<String, String> sender;
    private URL senderList;

    public State(String name, URL senderList) {
        this.name = name;
        this.senderList = senderList;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, String> getSender() {
        return sender;
    }

}
