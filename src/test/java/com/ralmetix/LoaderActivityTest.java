/*
 * Runs the loader activity against files on the local HTTP server and checks its result code, the
 * stored servers, their quality and the saved timestamp. The Base64 timestamp at /ts decides the
 * path. A new value imports list.gz and stores the timestamp, while an equal one only applies
 * health.gz. A missing, unusable or unreachable timestamp, or a missing list, ends the activity
 * with RESULT_CANCELED.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import app.config.prefs.PrefsStore;
import app.data.ServerRecord;
import app.serverselect.ServerSelector;
import com.ralmetix.activity.LoaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The server list loader against the backend: full list, health refresh and failures.
 */
public class LoaderActivityTest extends AppTestCase {

    /**
     * Follows the list's column order. The test expects this line, like the two-field line, to add
     * no server.
     */
    static final String HEADER = "#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,...\n";

    @Before
    public void setUp() {
        // Loads the config before each test so its URLs point at the local backend.
        loadConfig();
    }

    public static int runLoader() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // Moving looper time forward lets the loader's delayed steps run. Finishing is the sign
        // that it is done.
        runForwardUntil(loader::isFinishing);
        return shadowOf(loader).getResultCode();
    }

    public static void serveTimestamp(String timestamp) throws Exception {
        // Base64.DEFAULT output ends with a newline, and the served body is the encoding of the
        // given text.
        serve("ts", Base64.encodeToString(timestamp.getBytes(), Base64.DEFAULT));
    }

    @Test
    public void newTimestampImportsTheListAndAnEqualOneOnlyTheHealthFile() throws Exception {
        serveTimestamp("1000");
        // Two complete servers and a two-field line. The count of 2 below shows the short line is
        // skipped.
        serve("list.gz", HEADER
                + serverLine("127.0.0.11", "Japan", "JP", "20000000", "10", "20", 1) + "\n"
                + serverLine("127.0.0.21", "Korea", "KR", "20000000", "10", "20", 1) + "\n"
                + "broken,line\n");
        // The health file repeats one server with speed 500 instead of 20000000.
        serve("health.gz", HEADER + serverLine("127.0.0.11", "Japan", "JP", "500", "10", "20", 1) + "\n");

        assertEquals(Activity.RESULT_OK, runLoader());
        assertEquals(2, ServerSelector.getInstance().getServerCount());
        assertEquals("1000", PrefsStore.getString("KEY_TIMESTAMP"));
        assertTrue(logged("Total servers {Servers=2}"));
        // Speed 20000000, sessions 10 and ping 20 each meet the good bound, so quality is 3.
        assertEquals(3, ServerRecord.findByIp("127.0.0.11").getQuality());

        // Same timestamp: the list is not imported again (the count stays 2), but the health
        // file's speed of 500 is below the ok bound of 1000000, dropping quality to 1.
        assertEquals(Activity.RESULT_OK, runLoader());
        assertEquals(2, ServerSelector.getInstance().getServerCount());
        assertEquals(1, ServerRecord.findByIp("127.0.0.11").getQuality());

        serveTimestamp("2000");
        // The new list holds only Japan, so Korea's record is gone after import.
        serve("list.gz", HEADER + serverLine("127.0.0.11", "Japan", "JP", "20000000", "10", "20", 1) + "\n");
        assertEquals(Activity.RESULT_OK, runLoader());
        assertEquals("2000", PrefsStore.getString("KEY_TIMESTAMP"));
        assertNull(ServerRecord.findByIp("127.0.0.21"));
        // Quality is back to 3 although health.gz still serves speed 500, so with a new timestamp
        // the list's values are the ones kept.
        assertEquals(3, ServerRecord.findByIp("127.0.0.11").getQuality());
    }

    @Test
    public void aFailedDownloadCancelsAndKeepsTheOldTimestamp() throws Exception {
        // The timestamp is served but list.gz is not, so the list download gets a 404.
        serveTimestamp("3000");

        assertEquals(Activity.RESULT_CANCELED, runLoader());
        assertEquals(0, ServerSelector.getInstance().getServerCount());
        // The 3000 was not saved, so the key stays unset and reads as the default.
        assertEquals("", PrefsStore.getString("KEY_TIMESTAMP"));
    }

    @Test
    public void aTimestampThatFailsCancelsTheLoader() throws Exception {
        // There is no ts file at all, so the request gets a 404.
        assertEquals(Activity.RESULT_CANCELED, runLoader());

        // A single character, which the loader can't turn into a timestamp.
        serve("ts", "A");
        assertEquals(Activity.RESULT_CANCELED, runLoader());

        // Points the timestamp URL at a port with no listener, so the connection is refused.
        App.config.setTestTsUrl("http://127.0.0.1:" + closedPort() + "/ts");
        assertEquals(Activity.RESULT_CANCELED, runLoader());
    }
}
