/*
 * Checks the stored-devices table through DeviceDataSource. Two entries are created, listed in
 * creation order and matched by static flag, name and IP. After one is deleted and the source
 * reopened, only the other remains.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;

import at.co.norlalor.hifidelio.database.network_devices.DeviceDataSource;
import at.co.norlalor.hifidelio.database.network_devices.DeviceEntry;
import at.co.norlalor.hifidelio.database.network_devices.TableDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored network devices are created, listed, queried by column and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTableTest {

    @Test
    public void createsListsQueriesAndDeletesDevices() {
        // The full list must hold exactly these two entries, so the table starts empty in this
        // test.
        DeviceDataSource devices = new DeviceDataSource(RuntimeEnvironment.getApplication());
        devices.open();
        DeviceEntry found = devices.createDevice(false, "Wohnzimmer", "http://127.0.0.1:8080/", 1718000000L);
        DeviceEntry kept = devices.createDevice(true, "Anna's room", "http://127.0.0.1:8081/", 0);
        assertEquals(List.of(found.getId(), kept.getId()), ids(devices.getAllEntries()));

        // The static flag is queried as 1, the integer form of true; only the second entry was
        // created static.
        assertEquals(List.of(kept.getId()), ids(devices.getAllEntriesWhere(TableDevice.COLUMN_IS_STATIC, 1)));
        assertEquals(List.of(kept.getId()), ids(devices.getAllEntriesWhere(TableDevice.COLUMN_NAME, "Anna's room")));
        assertEquals(List.of(found.getId()), ids(devices.getAllEntriesWhere(TableDevice.COLUMN_IP, "http://127.0.0.1:8080/")));
        // An address that matches nothing gives an empty list, not null.
        assertEquals(List.of(), ids(devices.getAllEntriesWhere(TableDevice.COLUMN_IP, "http://127.0.0.1:9999/")));

        devices.deleteDevice(found);
        // Closing and reopening shows the deletion is read back from the database after a reopen.
        devices.close();
        devices.open();
        assertEquals(List.of(kept.getId()), ids(devices.getAllEntries()));
        devices.close();
    }

    private static List<Long> ids(List<DeviceEntry> entries) {
        List<Long> ids = new ArrayList<>();
        for (DeviceEntry entry : entries) {
            ids.add(entry.getId());
        }
        return ids;
    }
}
