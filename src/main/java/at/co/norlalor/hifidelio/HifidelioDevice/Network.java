/*
 * Holds a device's network settings as mutable fields. The Formatted getters and setters translate
 * between the device values "true"/"false"/"auto" and "ap"/"station" and the labels shown to the
 * user, while the plain accessors read and write the raw values.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

public class Network {

    private boolean lan;
    private boolean bluetooth;
    private int channel;

    private String lanmode;
    private String lanaddress;
    private String lanmask;
    private String langw;
    private String landns;
    private String wlan;
    private String wlanmode;
    private String essid;
    private String key;
    private String wpa;
    private String country;
    private String stessid;
    private String stkey;

    /**
     * The argument order differs from the field order: bluetooth comes after wlan, and channel
     * comes between country and stessid, so positional calls must follow this list.
     */
    public Network(boolean lan, String lanmode, String lanaddress, String lanmask, String langw, String landns, String wlan, boolean bluetooth, String wlanmode, String essid, String key, String wpa, String country, int channel, String stessid, String stkey){
        this.lan = lan;
        this.bluetooth = bluetooth;
        this.channel = channel;

        this.lanmode = lanmode;
        this.lanaddress = lanaddress;
        this.lanmask = lanmask;
        this.langw = langw;
        this.landns = landns;
        this.wlan = wlan;
        this.wlanmode = wlanmode;
        this.essid = essid;
        this.key = key;
        this.wpa = wpa;
        this.country = country;
        this.stessid = stessid;
        this.stkey = stkey;
    }

    public boolean isLan() {
        return lan;
    }

    public void setLan(boolean lan) {
        this.lan = lan;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getLanmode() {
        return lanmode;
    }

    public void setLanmode(String lanmode) {
        this.lanmode = lanmode;
    }

    public String getLanaddress() {
        return lanaddress;
    }

    public void setLanaddress(String lanaddress) {
        this.lanaddress = lanaddress;
    }

    public String getLanmask() {
        return lanmask;
    }

    public void setLanmask(String lanmask) {
        this.lanmask = lanmask;
    }

    public String getLangw() {
        return langw;
    }

    public void setLangw(String langw) {
        this.langw = langw;
    }

    public String getLandns() {
        return landns;
    }

    public void setLandns(String landns) {
        this.landns = landns;
    }

    public String getWlan() {
        return wlan;
    }

    /**
     * Maps "true", "false" and "auto" to "Enabled", "Disabled" and "Auto"; any other value gives
     * an empty string, and a null wlan throws NullPointerException.
     */
    public String getWlanFormatted(){
        if(wlan.equals("true")){
            return "Enabled";
        }else if(wlan.equals("false")){
            return "Disabled";
        }else if(wlan.equals("auto")){
            return "Auto";
        }else{
            return "";
        }
    }

    /**
     * The reverse of getWlanFormatted; an unknown label leaves wlan unchanged, so a label of ""
     * keeps the current value.
     */
    public void setWlanFormatted(String wlan){
        if(wlan.equals("Enabled")){
            this.wlan = "true";
        }else if(wlan.equals("Disabled")){
            this.wlan = "false";
        }else if(wlan.equals("Auto")){
            this.wlan = "auto";
        }
    }

    public void setWlan(String wlan) {
        this.wlan = wlan;
    }

    public String getWlanmode() {
        return wlanmode;
    }

    public void setWlanmode(String wlanmode) {
        this.wlanmode = wlanmode;
    }

    /**
     * Maps "ap" to "Access Point" and "station" to "Station"; any other value gives an empty
     * string, and a null wlanmode throws.
     */
    public String getWlanmodeFormatted() {
        if(wlanmode.equals("ap")){
            return "Access Point";
        }else if(wlanmode.equals("station")){
            return "Station";
        }else{
            return "";
        }
    }

    /**
     * An unrecognized label leaves wlanmode unchanged.
     */
    public void setWlanmodeFormatted(String wlanmode) {
        if(wlanmode.equals("Access Point")){
            this.wlanmode = "ap";
        }else if(wlanmode.equals("Station")){
            this.wlanmode = "station";
        }
    }

    public String getEssid() {
        return essid;
    }

    public void setEssid(String essid) {
        this.essid = essid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getWpa() {
        return wpa;
    }

    public void setWpa(String wpa) {
        this.wpa = wpa;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStessid() {
        return stessid;
    }

    public void setStessid(String stessid) {
        this.stessid = stessid;
    }

    public String getStkey() {
        return stkey;
    }

    public void setStkey(String stkey) {
        this.stkey = stkey;
    }
}
