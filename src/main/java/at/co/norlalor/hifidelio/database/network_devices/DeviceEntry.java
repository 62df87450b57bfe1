/*
 * Holds one stored network device as DeviceDataSource builds it from a row; all fields are fixed
 * at construction, and only the id has a getter.
 */
package at.co.norlalor.hifidelio.database.network_devices;

/**
 * One stored network device as DeviceDataSource reads it: id, static flag, name, IP and the time
 * of its last database update.
 */
public class DeviceEntry {
    private long id;
    private boolean isStatic;
    private String name;
    private String ip;
    private long dbUpdate;

    public DeviceEntry(long id, boolean isStatic, String name, String ip, long dbUpdate) {
        this.id = id;
        this.isStatic = isStatic;
        this.name = name;
        this.ip = ip;
        this.dbUpdate = dbUpdate;
    }

    public long getId() {
        return id;
    }
}
