/*
 * Holds one snapshot of device-wide details: temperatures, software versions, network address,
 * disk figures, library counts, running times and hardware type. Every value is set once in the
 * constructor and only read afterwards. Because its name matches java.lang.System, any code in
 * this package that uses the unqualified name System gets this class, so the standard class has to
 * be written out in full there.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

public class System {
	
	private double tempCpu;
	private double tempBrd;
	private String version;
	private String versionNew;
	private String ip;
	private long diskFree;
	private long diskMusic;
	private long diskSystem;
	private long diskData;
	private String serialnumber;
	private int artists;
	private int albums;
	private int songs;
	private int uptime;
	private int playtime;
	private int dbPlaytime;
	private long dbUpdate;
	private int hardwareType;
	
	/**
	 * hardwareType comes third in the parameter list although it is the last field, so positional
	 * callers must follow this parameter order, not the field order.
	 */
	public System(double tempCpu, double tempBrd, int hardwareType, String version, String versionNew, String ip, long diskFree,
			long diskMusic, long diskSystem, long diskData, String serialnumber,
			int artists, int albums, int songs, int uptime, int playtime, int dbPlaytime, 
			long dbUpdate) {
		this.tempCpu = tempCpu;
		this.tempBrd = tempBrd;
		this.version = version;
		this.versionNew = versionNew;
		this.ip = ip;
		this.diskFree = diskFree;
		this.diskMusic = diskMusic;
		this.diskSystem = diskSystem;
		this.diskData = diskData;
		this.serialnumber = serialnumber;
		this.artists = artists;
		this.albums = albums;
		this.songs = songs;
		this.uptime = uptime;
		this.playtime = playtime;
		this.dbPlaytime = dbPlaytime;
		this.dbUpdate = dbUpdate;
		this.hardwareType = hardwareType;
	}

	public double getTempCpu() {
		return tempCpu;
	}

	public double getTempBrd() {
		return tempBrd;
	}

	public int getHardwareType() {
		return hardwareType;
	}

	public String getVersion() {
		return version;
	}
	
	public String getVersionNew() {
		return versionNew;
	}

	public String getIp() {
		return ip;
	}

	public long getDiskFree() {
		return diskFree;
	}
	
	public long getDiskMusic() {
		return diskMusic;
	}

	public long getDiskSystem() {
		return diskSystem;
	}

	public long getDiskData() {
		return diskData;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public int getArtists() {
		return artists;
	}

	public int getAlbums() {
		return albums;
	}

	public int getSongs() {
		return songs;
	}

	public int getUptime() {
		return uptime;
	}

	public int getPlaytime() {
		return playtime;
	}

	public int getDbPlaytime() {
		return dbPlaytime;
	}

	public long getDbUpdate() {
		return dbUpdate;
	}
}
