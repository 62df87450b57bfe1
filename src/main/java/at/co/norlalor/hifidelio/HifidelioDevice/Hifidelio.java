/*
 * Wraps one networked player reached over HTTP: it normalizes the address, builds the command
 * helpers, and passes UI calls on to them. All helpers post their replies to one shared Handler,
 * which keeps the song database in step with the device. A system reply opens the database for
 * that serial number, loads the stored sync stamp from preferences and then asks for the config.
 * Each status reply compares the device's database stamp with the stored one and may start a sync,
 * and a DATABASE_UPDATED reply saves the new stamp. A background thread started by
 * startUpdatePlayer requests status in a loop until stopUpdate.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.SubMenu;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.AlbumData;
import at.co.norlalor.hifidelio.Device;
import at.co.norlalor.hifidelio.Fragments.MenuFragment;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.ListAdapterPlaylist;
import at.co.norlalor.hifidelio.ListAdapterPlaylists;
import at.co.norlalor.hifidelio.ListAdapterQueue;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;
import at.co.norlalor.hifidelio.database.songs.SongDataSource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Hifidelio {
    private System system;

    /**
     * Reply codes passed as Message.what to the shared handler; only some of them are handled in
     * this class.
     */
    public final static int STATUS_RECEIVED = 1;
    public final static int PLAY_QUEUE_RECEIVED = 2;
    public final static int ALBUM_BY_ARTIST_RECEIVED = 3;
    public final static int ARTISTS_RECEIVED = 4;
    public final static int ARTISTS_BY_GENRE_RECEIVED = 5;
    public final static int DISC_USAGE_INFO_RECEIVED = 6;
    public final static int GENRES_RECEIVED = 7;
    public final static int PLAYLIST_RECEIVED = 8;
    public final static int PLAYLISTS_RECEIVED = 9;
    public final static int PLAYLIST_NAME_RECEIVED = 10;
    public final static int SPEAKER_VOLUME_RECEIVED = 11;
    public final static int STATS_RECEIVED = 12;
    public final static int FIRMWARE_RECEIVED = 13;
    public final static int FIRMWARE_STATUS_RECEIVED = 14;

    /**
     * Connection states returned by getState.
     */
    public final static int STATE_OFFLINE = 0;
    public final static int STATE_ONLINE = 1;
    public final static int STATE_CONNECTING = 2;
    public final static int STATE_SYNCHRONIZE = 3;


    //error states:
    public final static int NO_SYSTEM = 201;

    public final static int FIRMWARE_INSTALLED_RECEIVED = 15;
    public final static int FIRMWARE_VERSION_RECEIVED = 16;
    public final static int AUDIO_RECEIVED = 17;
    public final static int CONFIG_RECEIVED = 18;
    public final static int GENERAL_RECEIVED = 19;
    public final static int NETWORK_RECEIVED = 20;
    public final static int SYSTEM_RECEIVED = 21;
    public final static int SEARCHED_SONGS_RECEIVED = 22;
    public final static int DATABASE_UPDATED = 23;
    public final static int URL_ADDED = 24;
    public final static int ARTIST_INFO_RECEIVED = 25;
    public final static int FIRMWARE_INSTALL_FAILED = 26;
    public final static int FIRMWARE_INSTALL_SUCCESS = 27;

    /**
     * Replaced by the device hostname when a CONFIG_RECEIVED reply arrives, and used by getDevice.
     */
    public String name = "Selected";
    private String address;
    /**
     * Volatile because the polling thread reads and writes these flags while UI calls change them.
     */
    private volatile boolean isPlaying = false;
    private volatile boolean isStopped = true;
    private ArrayAdapter<String> interpretsAdapter = null;
    private Cover cover;

    private SharedPreferences preferenceFile = null;
    private LruCache<String, AlbumData> albumCache;


    /**
     * Static, so every instance shares one open database; stop closes it for all of them.
     */
    private static SongDataSource database = null;
    /**
     * Device database stamp of the last finished sync; the handler compares it against each status
     * reply.
     */
    private long updateTime = 0;
    private static long time = 0;
    /**
     * Holds the device stamp while a sync runs, until DATABASE_UPDATED stores it as the new
     * updateTime.
     */
    public static long tempUpdateTime;
    private Handler hifidelioHandler;
    private StateCommand stateCmd;
    private ConfigCommands configComm;
    private PlayerCommands playerCommands;
    private Playlist playlist;
    private Commands commands;

    //constants:
    public final static String TAG = "HIFIDELIO_COMMAND";
    public final static String REQUIRED_VERSION = "1.3.4";

    public final static int DIALOG_MESSAGE= 101;

    /**
     * Only timeoutCount is read by the poll loop; timeout just keeps the last requested value.
     */
    private int timeout = STANDARD_TIMEOUT;
    private int timeoutCount = 1;
    public static final int STANDARD_TIMEOUT = 400;

    public Hifidelio(String address, SharedPreferences preferenceFile, System initialSystem) {
        // Long.MAX_VALUE is never below a device stamp, so no sync can start before the system
        // reply has loaded the real stored stamp.
        updateTime = Long.MAX_VALUE;
        this.system = initialSystem;
        this.preferenceFile = preferenceFile;
        this.address = address;

        //add "/" at end of url:
        if(!this.address.endsWith("/")){
            this.address+="/";
        }

        if(!this.address.startsWith("http://")){
            this.address = "http://"+this.address;
        }

        albumCache = new LruCache<String, AlbumData>(1024*1024*15); //15MB

        // The handler is created without a Looper argument, so it binds to the constructing
        // thread's looper and every reply below runs on that thread.
        hifidelioHandler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case STATUS_RECEIVED:

                        // Copies the current stamp into the static time field before the check
                        // below may reset updateTime.
                        time = updateTime;

                        // A sync starts only when a usable database exists, the device reports a
                        // newer stamp and no sync is running. For example, stored 1000 and
                        // reported 1200 starts one. The preference is set to 0 first, so if the
                        // sync never completes, the next load reads 0 and syncs again.
                        if (database != null && database.isValid() && updateTime < stateCmd.getDb_update() && !playerCommands.isUpdating()) {
                            tempUpdateTime = stateCmd.getDb_update();
                            updateTime = Long.MIN_VALUE;
                            SharedPreferences.Editor editor = Hifidelio.this.preferenceFile.edit();
                            editor.putLong(system.getSerialnumber(), 0);
                            editor.commit();
                            playerCommands.updateDatabase(database, this);
                        }
                        // Runs on every status reply, whether or not a sync started.
                        PlayerFragment.updateState(stateCmd.getHifidelioState());

                    break;



                    case CONFIG_RECEIVED:
                        name = configComm.getConfig().getGeneral().getHostname();
                        MenuFragment.setTitle(name);
                        break;

                    case SYSTEM_RECEIVED:
                        system = configComm.getSystem();
                        // A new database is opened only when none is open or the open one belongs
                        // to another serial number.
                        if (database == null || !database.hasSerialnumber(system.getSerialnumber())) {
                            database = new SongDataSource(MainActivity.ctx, system.getSerialnumber());
                            DatabaseContentProvider.updateDB(database);
                        }
                        // The constructor may have been given null preferences, so the default
                        // ones are used in that case.
                        if (preferenceFile == null) {
                            Hifidelio.this.preferenceFile = PreferenceManager.getDefaultSharedPreferences(MainActivity.ctx);
                        }
                        // If no stamp is stored for this serial number, Long.MIN_VALUE makes any
                        // device stamp newer, so the first status reply starts a full sync.
                        updateTime = Hifidelio.this.preferenceFile.getLong(system.getSerialnumber(), Long.MIN_VALUE);

                        // The config is requested only after the system is known, so the hostname
                        // arrives after the serial number.
                        requestConfig(this);

                        break;

                    case DATABASE_UPDATED: {
                            Toast.makeText(MainActivity.ctx, "DB Updated", Toast.LENGTH_SHORT).show();
                            final SharedPreferences.Editor editor = Hifidelio.this.preferenceFile.edit();

                            // The stamp is stored under the serial number, so each device keeps
                            // its own sync state.
                            editor.putLong(system.getSerialnumber(), tempUpdateTime);
                            editor.commit();
                            updateTime = tempUpdateTime;
                        }

                        break;
                    // Sent after addURL completes, so an added URL starts playing right away.
                    case URL_ADDED:
                        playerCommands.play();
                        break;


                }
                super.handleMessage(msg);
            }
        };

        // initialize all substructures:
        commands = new Commands(hifidelioHandler, this.address);
        configComm = new ConfigCommands(hifidelioHandler, this.address);
        cover = new Cover(this.address);

        // The reply arrives through the handler as SYSTEM_RECEIVED, which sets system and opens
        // the database.
        configComm.requestSystem();

        playerCommands = new PlayerCommands(this.address, hifidelioHandler);

        playlist = new Playlist(this.address, hifidelioHandler);
        stateCmd = new StateCommand(this.address, hifidelioHandler);
    }

    public boolean isCompatible(String required, String actual) {
        boolean compatible = true;
        StringTokenizer t1 = new StringTokenizer(required, ".");
        StringTokenizer t2 = new StringTokenizer(actual, ".");
        while (t1.hasMoreElements() && t2.hasMoreElements()) {
            int vs1 = Integer.parseInt(t1.nextToken());
            int vs2 = Integer.parseInt(t2.nextToken());
            if (vs1 < vs2) {
                return compatible;
            }
            if (vs1 > vs2) {
                compatible = false;
                return compatible;
            }
        }
        if (t1.hasMoreElements()) {
            compatible = false;
        }
        return compatible;

    }

    /**
     * Only one poller thread can run, guarded by isPlaying. Each round requests the state and then
     * sleeps timeoutCount × 400 ms. Interrupts are ignored, so the thread ends only after
     * stopUpdate, once its current sleep finishes. A start that comes before that thread has
     * exited clears the stop, so the running thread goes on polling.
     */
    public synchronized void startUpdatePlayer() {

        isStopped = false;
        if (!isPlaying) {
            isPlaying = true;
            Thread updater = new Thread(new Runnable() {

                public void run() {
                    while (!isStopped) {
                        stateCmd.requestHifidelioState();

                        // Guards against a count of zero or less, so each round waits at least 400
                        // ms.
                        if(timeoutCount<1){
                            timeoutCount=1;
                        }
                        // Waits in 400 ms slices, so a change to timeoutCount takes effect from
                        // the next round.
                        for(int i = 0;i<timeoutCount;++i){
                            try {
                                Thread.sleep(STANDARD_TIMEOUT);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    isPlaying = false;
                    // A start that came after the loop ended but before isPlaying was cleared
                    // was skipped, so it is made here.
                    if (!isStopped) {
                        startUpdatePlayer();
                    }
                }
            });
            updater.start();
        }
    }

    /**
     * Rounds down to whole 400 ms slices with a minimum of one. For example, 1000 gives 2 (800 ms)
     * and 300 gives 0, which is raised to 1 (400 ms).
     */
    public void setUpdateTime(int updateTime){
        timeout = updateTime;
        timeoutCount = Math.max(1, timeout / STANDARD_TIMEOUT);
    }

    public void setDefaultUpdateTime(){
        timeout = STANDARD_TIMEOUT;
        timeoutCount = 1;
    }

    public void stopUpdate() {
        // Only sets the flag; the poller sees it after its current sleep.
        isStopped = true;
    }

    /**
     * This closes the shared static database, if one is open; the next system reply opens it
     * again.
     */
    public void stop() {
        stopUpdate();
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * The URL is form-encoded as UTF-8 before sending. UTF-8 is supported on every Java platform,
     * so the catch does not trigger in practice and would leave the raw URL.
     */
    public void addURL(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        playerCommands.addURL(url);


    }

    public void setVolume(int vol) {
        // The modulo keeps inputs from 0 to 200 in the range 0 to 100 (150 becomes 49); a negative
        // input stays negative.
        playerCommands.volume(vol%101);
    }

    public void setRepeat(boolean repeat) {
        playerCommands.repeat(repeat);

    }

    public void setShuffle(boolean shuffle) {
        playerCommands.random(shuffle);
    }

    public void setConsume(boolean consume) {
        playerCommands.consume(consume);
    }

    public void getArtists(ArrayAdapter<InterpretEntry> adapter) {
    }

    public void nextSong() {
        playerCommands.next();
    }

    public void previousSong() {
        playerCommands.prev();
    }

    public void pause() {
        playerCommands.pause();
    }

    public void play() {
        playerCommands.play();
    }

    public void play(int pos) {
        playerCommands.play(pos);
    }

    public void delete(int pos) {
        playerCommands.delete(pos);
    }

    public void requestCover(ImageView iv, boolean isRadio) {
        cover.requestCover(iv, isRadio);
    }

    /**
     * Any failure while storing the cover is swallowed and gives null.
     */
    public Bitmap storeCover(String interpret, String album){
        Bitmap bit = null;
        try {
            bit  = cover.storeCover(interpret, album);
        } catch (Exception e1) {
        }
        return bit;
    }

    public System getSystem() {
        return system;
    }

    public void playRadio(String url) {
        // The radio URL is set before the start command, so the device starts that stream.
        commands.p_radio(url);
        commands.r_start();
    }

    public void updateSystem() {
        configComm.requestSystem();
    }

    /**
     * Clears system so hasSystemData stays false until a SYSTEM_RECEIVED reply sets it again. The
     * method then spins for at most 1000 ms and returns whether or not data arrived, so system may
     * still be null afterwards.
     */
    public void waitForSystemUpdate() {
        system = null;
        updateSystem();
        long time = java.lang.System.currentTimeMillis();
        while (!hasSystemData()) {
            if (java.lang.System.currentTimeMillis() - time >= 1000) {
                break;
            }
        }
    }

    public boolean hasSystemData() {
        return system != null;
    }

    public void playSong(String file) {
        playerCommands.playSingleTitle(file);
    }

    public void addSong(String file) {
        playerCommands.addSongToQueue(file);
    }

    public void playAlbum(String[] files, int pos) {
        playerCommands.playTitles(files, pos);
    }

    public void playAlbum(long id, int pos) {
        playerCommands.playTitles(id, pos);

    }

    public void addAlbum(long id) {
        playerCommands.addAlbum(id);
    }

    public void setPlayqueue(ArrayList<SongEntry> queue, ListAdapterQueue adapter) {
        playlist.setPlayqueue(queue, adapter);
    }

    public void requestConfig(Handler handler) {
        configComm.requestConfig(handler);
    }

    public Config getConfig() {
        return configComm.getConfig();
    }

    public void setConfig(Config config) {
        configComm.setConfig(config);
    }

    /**
     * Returns null when the entry was never stored or has been evicted from the LRU cache.
     */
    public AlbumData getAlbum(String interpret, String album) {
        String key = albumKey(interpret, album);
        return albumCache.get(key);
    }

    public void setAlbumData(AlbumData data) {
        String key = albumKey(data.getInterpret(), data.getTitle());
        albumCache.put(key, data);
    }

    /**
     * The interpret's length goes first, because "-" is also allowed inside names and "A-B"/"C"
     * and "A"/"B-C" must not share a key.
     */
    private static String albumKey(String interpret, String album) {
        return interpret.length() + ":" + interpret + "-" + album;
    }

    public void requestChildCursor(int id, int type) {
    }

    /**
     * Needs the database opened by a system reply. The array is sized from the row count and
     * filled by cursor position; an empty album gives an empty array, because isAfterLast is true
     * on an empty cursor.
     */
    public String[] getSongFilesFromAlbum(long id) {
        Cursor c = database.getSongsFromAlbum((int) id);
        c.moveToFirst();

        String[] str = new String[c.getCount()];

        // column 3 holds the song's file name
        while (!c.isAfterLast()) {
            str[c.getPosition()] = c.getString(3);
            c.moveToNext();
        }

        c.close();

        return str;
    }

    public void getPlaylists(ArrayList<String> playlists, ListAdapterPlaylists adapter, MainActivity main){
        playerCommands.requestAllPlaylists(playlists, adapter, main);
    }

    public void getPlaylistsSubmenu(SubMenu menu) {
        playerCommands.requestAllPlaylists(menu);
    }

    public void getPlaylist(String name, ArrayList<SongEntry> songs, ListAdapterPlaylist adapter, MainActivity main){
        playerCommands.requestPlaylist(name, songs, adapter, main);
    }

    public void playPlaylist(String name, int pos) {
        playerCommands.playPlaylist(name, pos);
    }

    public void requestArtistInfo(String artist, Handler handler) {
        playerCommands.requestArtistInfo(artist, handler);
    }

    public ArtistInfo getArtistInfo() {
        return playerCommands.getArtistInfo();
    }

    public void addSongsToList(String playlist, ArrayList<String> songFiles) {
        playerCommands.addSongsToList(playlist, songFiles);
    }

    /**
     * Looks up each album's files in the local database and sends one add request per album, in
     * list order.
     */
    public void addAlbumsToList(String playlist, ArrayList<Long> albumIDs) {
        for(Long id : albumIDs){
            ArrayList<String> files = database.getSongFileStringsFromAlbum(id);
            addSongsToList(playlist, files);
        }
    }

    /**
     * Column 0 of the cursor holds an album ID. The albums of all the given artists are collected
     * first and then added album by album.
     */
    public void addArtistsToList(String playlist, ArrayList<String> interprets) {
        Cursor c = database.getAlbumIDsFromInterprets(interprets);
        ArrayList<Long> albumIDs = new ArrayList<Long>();

        if(c.moveToFirst()) {
            while (!c.isAfterLast()) {
                albumIDs.add(c.getLong(0));
                c.moveToNext();
            }
        }
        c.close();

        addAlbumsToList(playlist, albumIDs);
    }

    public void removePlaylist(String playlist) {
        playerCommands.rmPlaylist(playlist);
    }

    public void requestFirmwareVersion(Handler handler) {
        configComm.requestFirmwareVersion(handler);
    }

    public String getFirmwareVersion() {
        return configComm.getFirmwareVersion();
    }

    public void getAndInstallFirmware(Handler handler) {
        configComm.getAndInstallFirmware(handler);
    }

    public void reboot() {
        commands.reboot();
    }

    public void eject() {
        playerCommands.eject();
    }

    public int[] getDiskUsage(){
        return playerCommands.getDiskUsageValues();
    }

    public void requestDiskUsage(Handler handler){
        playerCommands.tryGetDiskUsage(handler);
    }

    /**
     * Makes a blocking HTTP request with a 4 s connect timeout. The checks run in order:
     * unreachable, then syncing, then no system data yet, then online.
     */
    public int getState(){
        if(!isAvailable(address)){
            return STATE_OFFLINE;
        }else if(playerCommands.isUpdating()){
            return STATE_SYNCHRONIZE;
        }
        else if(system==null){
            return STATE_CONNECTING;
        }else{
            return STATE_ONLINE;
        }
    }

    public Device getDevice(){
        return new Device(name, address, true);
    }

    /**
     * Normalizes the address the same way as the constructor, and returns true only for HTTP 200.
     * Any other status, a malformed URL or an I/O error gives false, and the connection is always
     * released in finally.
     */
    public static boolean isAvailable(String address) {

        HttpURLConnection connection = null;
        try {
            if(!address.startsWith("http://")){
                address = "http://"+address;
            }
            if(!address.endsWith("/")){
                address += "/";
            }
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Android Application");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(4000);
            connection.connect();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Forces a sync whatever the stamps say. It needs system and preferences to be set, because
     * the serial number keys the stored stamp. The stamp is zeroed first and the DATABASE_UPDATED
     * reply on the shared handler saves the device stamp.
     */
    public void requestDBUpdate(){
        updateTime = Long.MIN_VALUE;
        tempUpdateTime = stateCmd.getDb_update();
        SharedPreferences.Editor editor = preferenceFile.edit();

        editor.putLong(system.getSerialnumber(), 0);
        editor.commit();
        playerCommands.updateDatabase(database, hifidelioHandler);
    }

    public void shutDown() {
        commands.poweroff();
    }

    public void restart(){
        commands.reboot();
    }





}
