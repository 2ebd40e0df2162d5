/*
 * Chooses and maintains servers on top of ServerRecord storage. parseAndSaveServer turns a
 * comma-separated line into a stored record with a computed quality, and markServerFailedByIp
 * drops a server's quality to 0. selectBestServer queries the usable servers for a country and
 * picks one from the highest quality tier at random. createServerFromJson builds an unsaved record
 * holding only location fields from a JSON object.
 */
package app.serverselect;

import app.data.ServerRecord;
import app.quality.ServerQuality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSelector {
    public static ServerSelector instance;

    public ServerSelector() {
    }

    public static ServerSelector getInstance() {
        if (instance == null) {
            instance = new ServerSelector();
        }

        return instance;
    }

    public void clearServers() {
        new ServerRecord().deleteAll();
    }

    public long getServerCount() {
        return ServerRecord.countAll();
    }

    /**
     * Returns null when no stored server has quality above 0 for the argument, which is matched
     * against countryLong; null means any country.
     */
    public ServerRecord selectBestServer(String countryCode) {

        ServerRecord server = null;

        List<ServerRecord> listServers = ServerRecord.findByCountry(countryCode);

        Collections.sort(listServers, new Comparator<ServerRecord>() {
            @Override
            public int compare(ServerRecord o1, ServerRecord o2) {
                return Double.compare(o2.getScore(), o1.getScore());
            }
        });

        if (listServers.size() > 0) {
            server = pickServerByQuality(listServers);
        }

        return server;
    }

    public List<ServerRecord> getAllServers() {
        return ServerRecord.findBestPerCountry();
    }

    /**
     * Buckets servers by quality 3, 2 and 1, ignoring any other value, then draws uniformly from
     * the highest non-empty bucket. Example: qualities [2, 3, 1, 3] put two servers in level3, and
     * each has a 1-in-2 chance. Null comes back if every bucket is empty.
     */
    public final ServerRecord pickServerByQuality(List<ServerRecord> runnableServers) {

        ServerRecord bestServer = null;

        List<ServerRecord> level3 = new ArrayList<>();
        List<ServerRecord> level2 = new ArrayList<>();
        List<ServerRecord> level1 = new ArrayList<>();

        for (ServerRecord runnableServer : runnableServers) {

            switch (runnableServer.getQuality()) {
                case 1:
                    level1.add(runnableServer);
                    break;
                case 2:
                    level2.add(runnableServer);
                    break;
                case 3:
                    level3.add(runnableServer);
                    break;
            }

        }

        Random random = new Random();
        if (level3.size() > 0) {
            bestServer = level3.get(random.nextInt(level3.size()));
        } else if (level2.size() > 0) {
            bestServer = level2.get(random.nextInt(level2.size()));
        } else if (level1.size() > 0) {
            bestServer = level1.get(random.nextInt(level1.size()));
        }

        return bestServer;
    }

    public void parseAndSaveServer(String configLine, int scannnerVersion) {
        try {
            // Needs exactly 15 fields, so a line where a field contains a comma is skipped
            // silently.
            String[] data = configLine.split(",");

            if (data.length != 15)
                return;


            // Field 1 becomes the ip, which is the key for replace-on-save, and field 2 the score.
            // Fields 4, 5, 6 and 14 become speed, countryLong, countryShort and configData, and
            // quality comes from ServerQuality.calculate on fields 4, 7 and 3. The rest, and
            // scannnerVersion, are dropped by the constructor. A score that isn't a number is
            // caught below.
            ServerRecord record = new ServerRecord(
                    data[0],
                    data[1],
                    Double.parseDouble(data[2]),
                    data[3],
                    data[4],
                    data[5],
                    data[6],
                    data[7],
                    data[8],
                    data[9],
                    data[10],
                    data[11],
                    data[12],
                    data[13],
                    data[14],
                    ServerQuality.calculate(data[4], data[7], data[3]),
                    null,
                    scannnerVersion,
                    null,
                    0.0,
                    0.0
            );

            record.saveRecord(record);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void markServerFailedByIp(String ip) {
        // An unknown ip is ignored.
        ServerRecord record = ServerRecord.findByIp(ip);
        if (record != null) {
            record.resetQuality(record);
        }

    }

    /**
     * Returns null if city, country or countryCode is missing. A missing regionName or lat/lon that
     * are not numbers still gives the record with those three set. Region and coordinates are
     * accepted but not stored.
     */
    public ServerRecord createServerFromJson(JSONObject jsonObject) {
        ServerRecord recordToCreate = null;
        try {


            // get throws JSONException when a key is absent, and toString turns non-string values
            // into their text.
            String cityName = jsonObject.get("city").toString();
            String countryName = jsonObject.get("country").toString();
            String countryCode = jsonObject.get("countryCode").toString();

            recordToCreate = new ServerRecord();
            recordToCreate.setCountryLong(countryName);
            recordToCreate.setCountryShort(countryCode);
            recordToCreate.setCity(cityName);

            recordToCreate.setRegionName(jsonObject.get("regionName").toString());
            recordToCreate.setLatitude(jsonObject.getDouble("lat"));
            recordToCreate.setLongitude(jsonObject.getDouble("lon"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recordToCreate;

    }


}
