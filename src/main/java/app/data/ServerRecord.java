/*
 * Stores server entries in the ServerV2 table through ActiveAndroid and offers static queries over
 * them. Rows are keyed by ip with replace-on-conflict, so saving an entry whose ip already exists
 * overwrites the old row. The country queries skip rows with quality 0, and resetQuality sets that
 * value, so a reset server stops being offered until it is saved again with a nonzero quality.
 */
package app.data;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ServerV2")
public class ServerRecord extends Model implements Serializable {

    //id is provided by ActiveAndroid
    @Column(name = "ip", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String ip;

    /**
     * Sort key in ServerSelector.selectBestServer, which orders candidates highest score first.
     */
    @Column(name = "score")
    public double score;

    @Column(name = "speed")
    public String speed;

    @Column(name = "countryLong")
    public String countryLong;

    @Column(name = "countryShort")
    public String countryShort;

    @Column(name = "configData")
    public String configData;

    @Column(name = "quality")
    public int quality;  //1 = bad 2=ok 3=good 0=not set

    @Column(name = "city")
    public String city;


    public ServerRecord() {

    }

    /**
     * Stores only ip, score, speed, countryLong, countryShort, configData, quality and city; every
     * other parameter is accepted and dropped.
     */
    public ServerRecord(String name, String ip, double score, String timeout, String speed, String countryLong, String countryShort, String login, String password, String hostname, String httpProxy, String gateway, String subnet, String dns, String configData, int quality, String city, int pageIndex, String region, double latitude, double longitude) {
        super();

        this.ip = ip;
        this.score = score;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.configData = configData;
        this.quality = quality;
        this.city = city;
    }

    public static void deleteAll() {
        try {
            String tableName = Cache.getTableInfo(ServerRecord.class).getTableName();
            ActiveAndroid.execSQL(String.format("DELETE FROM %s;", tableName));
            // Removing the table's sqlite_sequence row resets its autoincrement counter, so ids
            // start over after the wipe; any failure is printed and swallowed.
            ActiveAndroid.execSQL(String.format("DELETE FROM sqlite_sequence WHERE name='%s';", tableName));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<ServerRecord> findByCountry(String countryCode) {
        List<ServerRecord> list = new ArrayList<>();
        // The argument is matched against countryLong, not countryShort; null returns every server
        // with quality above 0.
        if (countryCode != null) {
            list = new Select().from(ServerRecord.class).where("quality > 0 AND countryLong = ?", countryCode).execute();
        } else {
            list = new Select().from(ServerRecord.class).where("quality > 0").execute();
        }


        return list;
    }


    public static List<ServerRecord> findBestPerCountry() {

        List<ServerRecord> list = new ArrayList<>();

        try {
            // The subquery groups quality-above-0 rows by countryLong and yields one ip with the
            // country's top quality. The join keeps the row matching that ip and quality, giving
            // at most one server per country. Errors yield an empty list.
            String sql = "SELECT tt.*\n" +
                    "FROM ServerV2 tt\n" +
                    "INNER JOIN\n" +
                    "    (SELECT ip, MAX(quality) AS MaxQuality\n" +
                    "    FROM ServerV2\n" +
                    " where quality > 0\n" +
                    "    GROUP BY countryLong) groupedtt\n" +
                    "ON tt.ip = groupedtt.ip\n" +
                    "AND tt.quality = groupedtt.MaxQuality";

            list = SQLiteUtils.rawQuery(ServerRecord.class, sql, new String[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


    public static ServerRecord findByIp(String ip) {
        // Returns null when no row has this ip, which callers check for.
        return new Select().from(ServerRecord.class).where("ip = ?", ip).executeSingle();
    }

    public static long countAll() {
        // Counts by loading every row; a null result counts as 0.
        List<ServerRecord> data = new Select().from(ServerRecord.class).execute();
        if (data != null) {
            return data.size();
        }
        return 0;

    }

    /**
     * Saves the argument rather than this object; errors are printed and not rethrown.
     */
    public void saveRecord(ServerRecord record) {
        if (record != null) {
            try {
                record.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting quality to 0 hides the record from findByCountry and findBestPerCountry.
     */
    public void resetQuality(ServerRecord record) {

        if (record != null) {
            try {
                record.quality = 0;
                record.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    public String getCity() {
        return city;
    }

    public String getConfigData() {
        return configData;
    }


    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }


    public String getIp() {
        return ip;
    }

    public int getQuality() {
        return quality;
    }

    public double getScore() {
        return score;
    }

    public String getSpeed() {
        return speed;
    }


    public void setCountryLong(String countryName) {
        this.countryLong = countryName;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    /**
     * Stores nothing, since the class has no region field; the same holds for setLatitude and
     * setLongitude below.
     */
    public void setRegionName(String regionName) {
    }

    public void setCity(String cityName) {
        this.city = cityName;
    }

    public void setLatitude(double latitude) {
    }

    public void setLongitude(double longitude) {
    }
}
