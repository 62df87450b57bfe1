/*
 * Holds one immutable snapshot of the player's status: volume, playback flags, queue position and
 * length, crossfade, database stamp and the current track or radio name. Every value is set once
 * through the constructor and only read back through getters. Its fields take numbers and strings
 * as given, with no checking or conversion.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

public class HifidelioState{

    /**
     * The mode flags are kept as ints as given, not as booleans.
     */
    private int volume, repeat, random, single, consume, playlist, playlistlength, time, xfade;
    private long db_update;
    private double mixrampdb, elapsed;
    /**
     * The empty default for name is always overwritten by the constructor argument, which may be
     * null.
     */
    private String diskstate, command, mixrampdelay, state, title, artist, album, name="";
    private boolean rplay, isRadio;

    /**
     * The argument order differs from the field order: xfade comes before db_update, and time,
     * elapsed and isRadio follow album. Callers must pass the values in this order, because
     * swapping two ints or two strings would still compile.
     */
    public HifidelioState(int volume, int repeat, int random, int single, int consume, int playlist, int playlistlength, int xfade, long db_update, double mixrampdb, String diskstate, String command, String mixrampdelay, String state, boolean rplay, String title, String artist, String album, int time, double elapsed, boolean isRadio, String name){
        this.volume = volume;
        this.repeat = repeat;
        this.random = random;
        this.single = single;
        this.consume = consume;
        this.playlist = playlist;
        this.playlistlength = playlistlength;
        this.xfade = xfade;
        this.db_update = db_update;
        this.mixrampdb = mixrampdb;
        this.diskstate = diskstate;
        this.command = command;
        this.mixrampdelay = mixrampdelay;
        this.state = state;
        this.rplay = rplay;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.time = time;
        this.elapsed = elapsed;
        this.isRadio = isRadio;
        this.name = name;
    }

    public int getVolume() {
        return volume;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getRandom() {
        return random;
    }

    public int getSingle() {
        return single;
    }

    public int getConsume() {
        return consume;
    }

    public int getPlaylist() {
        return playlist;
    }

    public int getPlaylistlength() {
        return playlistlength;
    }

    public int getXfade() {
        return xfade;
    }

    /**
     * A long, so it can be compared directly with the stored sync stamp.
     */
    public long getDb_update() {
        return db_update;
    }

    public double getMixrampdb() {
        return mixrampdb;
    }

    public String getDiskstate() {
        return diskstate;
    }

    public String getCommand() {
        return command;
    }

    public String getMixrampdelay() {
        return mixrampdelay;
    }

    public String getState() {
        return state;
    }

    public boolean isRplay() {
        return rplay;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getTime() {
        return time;
    }

    public double getElapsed() {
        return elapsed;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public String getName(){
        return name;
    }
}
