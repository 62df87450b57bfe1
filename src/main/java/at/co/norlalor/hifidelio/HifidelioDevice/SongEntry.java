/*
 * Holds one track's metadata, filled by one of three constructors that each set a different subset
 * of fields. Fields left unset stay null, apart from id (-1), time and pos, and the two checkbox
 * flags (false). getSubtitle and toContentValues build the same "album - artist" text.
 * toContentValues maps a fixed subset of fields to column keys, and the checkbox flags hold list
 * selection state outside that mapping.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.content.ContentValues;

public class SongEntry {
	/**
	 * Separate from albumId; no constructor sets it, so it stays -1 until setId is called, and
	 * toContentValues leaves it out.
	 */
	private long id = -1;
	private long albumId;
	private String albumArtist;
	private String album;
	private String title;
	private String file;
	private String disc;
	private String track;
	private String lastModified;
	private String artist;
	private String artistSort;
	private String albumArtistSort;
	private String date;
	private String musicbrainzAlbumartistid;
	private String musicbrainzAlbumid;
	private String musicbrainzArtistid;
	private String musicbrainzTrackid;
	private int time;
	private int pos;
	/**
	 * Only the genre constructor sets it; toString prints it, but toContentValues leaves it out.
	 */
	private String genre;
	
	/**
	 * Selection state for list display; it appears in neither toString nor toContentValues.
	 */
	private boolean checkboxVisible = false;
	private boolean checkboxChecked = false;
	
	/**
	 * Sets every metadata field except genre, which stays null, and id, which stays -1.
	 */
	public SongEntry(long albumId, String albumArtist, String album, String title, 
			String file, String disc, String track, String lastModified, String artist,
			String artistSort, String albumArtistSort, String date,
			String musicbrainzAlbumartistid, String musicbrainzAlbumid, String musicbrainzArtistid,
			String musicbrainzTrackid, int time, int pos) {
		this.albumId = albumId;
		this.albumArtist = albumArtist;
		this.album = album;
		this.title = title;
		this.file = file;
		this.disc = disc;
		this.track = track;
		this.lastModified = lastModified;
		this.artist = artist;
		this.artistSort = artistSort;
		this.albumArtistSort = albumArtistSort;
		this.date = date;
		this.musicbrainzAlbumartistid = musicbrainzAlbumartistid;
		this.musicbrainzAlbumid = musicbrainzAlbumid;
		this.musicbrainzArtistid = musicbrainzArtistid;
		this.musicbrainzTrackid = musicbrainzTrackid;
		this.time = time;
		this.pos = pos;
	}
	
	/**
	 * artistSort copies artist, lastModified and musicbrainzTrackid become "" and pos 0, while
	 * albumArtist, date and the remaining MusicBrainz ids stay null.
	 */
	public SongEntry(long albumId, String artist, String album, String title, 
			String file, int time, String track, String disc) {
		this.albumId = albumId;
		this.artist = artist;
		this.artistSort = artist;
		this.album = album;
		this.title = title;
		this.file = file;
		this.time = time;
		this.track = track;
		this.lastModified = "";
		this.musicbrainzTrackid = "";
		this.pos = 0;
	}
	
	/**
	 * Delegates with disc and date empty and lastModified "0". The artist is reused for artistSort
	 * and albumArtistSort, all MusicBrainz ids are empty, and pos is -1. The genre is kept.
	 */
	public SongEntry(long albumId, String file, int time, String artist, 
			String albumArtist, String title, String album, String track, String genre) {
		this(albumId, albumArtist, album, title, file, "", track, "0", artist, artist, artist, "",
				"", "", "", "", time, -1);
		// The delegated constructor has no genre parameter, so genre is set here after it returns.
		this.genre = genre;
	}
	
	public String getAlbumArtist() {
		return albumArtist;
	}
	
	public void setAlbumArtist(String albumArtist) {
		this.albumArtist= albumArtist;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id=id;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getFilename() {
		return file;
	}
	
	public void setFilename(String file) {
		this.file = file;
	}
	
	public String getDisc() {
		return disc;
	}
	
	public void setDisc(String disc) {
		this.disc = disc;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getArtistSort() {
		return artistSort;
	}

	public void setArtistSort(String artistSort) {
		this.artistSort = artistSort;
	}

	public String getAlbumArtistSort() {
		return albumArtistSort;
	}

	public void setAlbumArtistSort(String albumArtistSort) {
		this.albumArtistSort = albumArtistSort;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMusicbrainzAlbumartistid() {
		return musicbrainzAlbumartistid;
	}

	public void setMusicbrainzAlbumartistid(String musicbrainzAlbumartistid) {
		this.musicbrainzAlbumartistid = musicbrainzAlbumartistid;
	}

	public String getMusicbrainzAlbumid() {
		return musicbrainzAlbumid;
	}

	public void setMusicbrainzAlbumid(String musicbrainzAlbumid) {
		this.musicbrainzAlbumid = musicbrainzAlbumid;
	}

	public String getMusicbrainzArtistid() {
		return musicbrainzArtistid;
	}

	public void setMusicbrainzArtistid(String musicbrainzArtistid) {
		this.musicbrainzArtistid = musicbrainzArtistid;
	}
	
	public String getMusicbrainzTrackid() {
		return musicbrainzTrackid;
	}

	public void setMusicbrainzTrackid(String musicbrainzTrackid) {
		this.musicbrainzTrackid = musicbrainzTrackid;
	}
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public int getPos() {
		return pos;
	}
	
	public void setPos(int pos) {
		this.pos = pos;
	}
	
	public String getGenre() {
		return genre;
	}
	
	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Prints albumId but not id or the checkbox flags.
	 */
	@Override
	public String toString() {
		return "SongEntry [AlbumId=" + albumId + ", albumArtist=" + albumArtist
				+ ", album=" + album + ", title=" + title + ", file=" + file
				+ ", disc=" + disc + ", track=" + track + ", lastModified="
				+ lastModified + ", artist=" + artist + ", artistSort="
				+ artistSort + ", albumArtistSort=" + albumArtistSort
				+ ", date=" + date + ", musicbrainzAlbumartistid="
				+ musicbrainzAlbumartistid + ", musicbrainzAlbumid="
				+ musicbrainzAlbumid + ", musicbrainzArtistid="
				+ musicbrainzArtistid + ", musicbrainzTrackid="
				+ musicbrainzTrackid + ", genre=" + genre + ", time=" + time
				+ ", pos=" + pos + "]";
	}
	
	public boolean isCheckboxVisible() {
		return checkboxVisible;
	}
	
	public void setCheckboxVisible(boolean visible) {
		this.checkboxVisible = visible;
	}

	public boolean isCheckboxChecked() {
		return checkboxChecked;
	}

	public void setCheckboxChecked(boolean checked) {
		this.checkboxChecked = checked;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}
	
	public long getAlbumId() {
		return albumId;
	}

	/**
	 * Leaves out id, albumArtist, album, disc, date, genre and the other MusicBrainz ids. album is
	 * stored only inside "subtitle": album "Blue" and artist "Ann" give "Blue - Ann", and a null
	 * album gives "null - Ann" through string concatenation.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("albumid", albumId);
		values.put("title", title);
		values.put("file", file);
		values.put("track", track);
		values.put("lastmodified", lastModified);
		values.put("musicbrainztrackid", musicbrainzTrackid);
		values.put("time", time);
		values.put("pos", pos);
		values.put("artist", artist);
		values.put("artistsort", artistSort);
		values.put("subtitle", album+" - "+artist);
		return values;
	}

	/**
	 * Uses the same formula as the "subtitle" value in toContentValues, so both must change
	 * together to stay consistent.
	 */
	public String getSubtitle() {
		return album+" - "+artist;
	}
}
