/*
 * Feeds server lines to the shared ServerSelector and checks the stored ServerRecord rows. It
 * keeps one row per IP and drops malformed lines. Each server gets a grade from 1 to 3, set by the
 * weakest of speed, sessions and ping. The best server is chosen by grade, and a failure mark sets
 * the grade to 0.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.data.ServerRecord;
import app.serverselect.ServerSelector;

import java.util.List;

import org.junit.Test;

/**
 * The server table as the app keeps it: import lines, grading, choice and failure marks.
 */
public class ServerSelectorTest extends AppTestCase {

    final ServerSelector selector = ServerSelector.getInstance();

    @Test
    public void importKeepsOneRowPerIpAndSkipsMalformedLines() {
        selector.parseAndSaveServer(serverLine("127.0.0.11", "Japan", "JP", "20000000", "10", "20", 1), 0);
        // A repeated IP replaces the row, so the count stays 1 and the later country wins.
        selector.parseAndSaveServer(serverLine("127.0.0.11", "Korea", "KR", "20000000", "10", "20", 1), 0);
        selector.parseAndSaveServer("a,127.0.0.12,100,20", 0);
        // The field written as 100 becomes text, so this line is dropped too.
        selector.parseAndSaveServer(serverLine("127.0.0.13", "Japan", "JP", "1", "1", "1", 1).replace(",100,", ",fast,"), 0);

        assertEquals(1, selector.getServerCount());
        assertEquals("Korea", ServerRecord.findByIp("127.0.0.11").getCountryLong());
        assertNull(ServerRecord.findByIp("127.0.0.12"));

        selector.clearServers();
        assertEquals(0, selector.getServerCount());
        selector.parseAndSaveServer(serverLine("127.0.0.14", "Japan", "JP", "20000000", "10", "20", 1), 0);
        // Id 1 comes back after clearServers, so clearing restarts the row ids as well as deleting
        // the rows.
        assertEquals(Long.valueOf(1), ServerRecord.findByIp("127.0.0.14").getId());
    }

    @Test
    public void qualityIsTheWorstOfSpeedSessionsAndPing() {
        // Columns are speed, sessions, ping and expected grade. Speed 10,000,000 grades 3, and one
        // less gives 2. Speed 1,000,000 with 200 sessions and 150 ping still gives 2. Speed
        // 999,999, 201 sessions, 151 ping or a non-numeric ping each give 1.
        String[][] cases = {
                {"10000000", "50", "50", "3"},
                {"9999999", "50", "50", "2"},
                {"1000000", "200", "150", "2"},
                {"999999", "10", "10", "1"},
                {"20000000", "201", "10", "1"},
                {"20000000", "10", "151", "1"},
                {"20000000", "10", "n/a", "1"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case gets a new IP, because a repeated IP would replace the earlier row.
            String ip = "127.0.1." + i;
            selector.parseAndSaveServer(serverLine(ip, "Japan", "JP", cases[i][0], cases[i][1], cases[i][2], 1), 0);
            assertEquals(ip, Integer.parseInt(cases[i][3]), ServerRecord.findByIp(ip).getQuality());
        }
    }

    @Test
    public void bestServerComesFromTheHighestTierAndFailedOnesAreSkipped() {
        selector.parseAndSaveServer(serverLine("127.0.0.21", "Japan", "JP", "20000000", "10", "20", 1), 0);
        selector.parseAndSaveServer(serverLine("127.0.0.22", "Japan", "JP", "2000000", "10", "20", 1), 0);
        selector.parseAndSaveServer(serverLine("127.0.0.31", "Korea", "KR", "500", "10", "20", 1), 0);

        assertEquals("127.0.0.21", selector.selectBestServer(null).getIp());
        assertEquals("127.0.0.31", selector.selectBestServer("Korea").getIp());
        List<ServerRecord> perCountry = selector.getAllServers();
        assertEquals(2, perCountry.size());
        assertEquals("127.0.0.21", perCountry.get(0).getIp());

        // Marking failure sets grade 0, so the grade-2 server becomes Japan's best.
        selector.markServerFailedByIp("127.0.0.21");
        assertEquals(0, ServerRecord.findByIp("127.0.0.21").getQuality());
        assertEquals("127.0.0.22", selector.selectBestServer("Japan").getIp());

        selector.markServerFailedByIp("127.0.0.31");
        assertNull(selector.selectBestServer("Korea"));
        // Korea, whose only server failed, drops out of the per-country list.
        assertEquals(1, selector.getAllServers().size());
    }
}
