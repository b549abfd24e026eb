/*
 * Each public field maps to one column of the Sugar ORM row, with the enum settings stored as
 * ints. save() writes the object through SugarRecord's static save.
 */
package app.core.streaming.connection;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

/**
 * A saved connection (a Sugar ORM row): where the broadcaster also streams to, with its mode
 * (Streamer.StreamMode ordinal), CDN type (Streamer.CdnType ordinal), login, and SRT settings
 * (passphrase, key length, latency, max bandwidth; 0 means the default). Also the runtime entry
 * of every connection the broadcaster opens, the go-live URL's included.
 */
@Table
public class ConnectionConfig {
    public Long id;
    public String name;
    public String url;
    public String username;
    public String password;
    public String passphrase;
    public int mode;
    public int cdnType;
    public int keyLength;
    public int latency;
    public int maxBw;

    /**
     * Returns the value from SugarRecord.save, which is the row id.
     */
    public long save() {
        return SugarRecord.save(this);
    }
}
