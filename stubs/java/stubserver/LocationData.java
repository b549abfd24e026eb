package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.media.MjpegServer;
import stubserver.media.SldpServer;

/**
 * The server stand-in's location data: the places /geocode knows, and each user's notification
 * filters (the geofences); the map's items, and the cameras' media stand-ins (MJPEG, SLDP over
 * TLS), started when first needed.
 */
public class LocationData {
    /** A place /geocode can name: a zip code area around a centre. */
    public static class Place {
        public final String country, state, city, zipcode;
        public final double latitude, longitude, radiusKm;

        public Place(String country, String state, String city, String zipcode, double latitude, double longitude, double radiusKm) {
            this.country = country;
            this.state = state;
            this.city = city;
            this.zipcode = zipcode;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusKm = radiusKm;
        }
    }

    /** A country by its latitude and longitude box: what a point outside every zip area gets. */
    public static class Country {
        public final String name;
        public final double south, west, north, east;

        public Country(String name, double south, double west, double north, double east) {
            this.name = name;
            this.south = south;
            this.west = west;
            this.north = north;
            this.east = east;
        }
    }

    /** A notification filter: a geofence named after its place, owned by one user. */
    public static class Filter {
        public final String uuid = UUID.randomUUID().toString();
        public final String owner;
        public Map<String, String> fields;

        Filter(String owner, Map<String, String> fields) {
            this.owner = owner;
            this.fields = fields;
        }
    }

    public final List<Place> places = new ArrayList<>(List.of(
            new Place("United States", "California", "San Francisco", "94103", 37.7726, -122.4099, 3),
            new Place("United States", "California", "Oakland", "94612", 37.8085, -122.2700, 3),
            new Place("United States", "New York", "New York", "10001", 40.7506, -73.9972, 2),
            new Place("United Kingdom", "England", "London", "EC1A", 51.5202, -0.0977, 2)));
    public final List<Country> countries = new ArrayList<>(List.of(
            new Country("United States", 24.5, -125, 49.5, -66.9),
            new Country("United Kingdom", 49.9, -8.2, 60.9, 1.8)));
    public final Map<String, Filter> filters = new LinkedHashMap<>();

    /**
     * Something the incident map shows: a report, a user or a camera, at a point. A user's type
     * "admin" lets only admins see where the user is; a camera's type "egs" streams.
     */
    public static class MapItem {
        public final String kind, uuid, name, type;
        public final double latitude, longitude;
        /** a camera's: the channel it belongs to, and the stream (APP/NAME) it plays on the SLDP stand-in (null: none) */
        public String channel, stream;
        /** an MJPEG IP camera's: when it was added (null: not one); it plays on the MJPEG stand-in */
        public String createdAt;

        public MapItem(String kind, String uuid, String name, String type, double latitude, double longitude) {
            this.kind = kind;
            this.uuid = uuid;
            this.name = name;
            this.type = type;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public final List<MapItem> mapItems = new ArrayList<>();
    /** GoLive requests sent from the map: who asked, whom, and the message. */
    public final List<String[]> goLiveRequests = new ArrayList<>();
    /** the EGS cameras synced from the map, by uuid */
    public final List<String> syncedCameras = new ArrayList<>();

    private MjpegServer mjpeg;
    private SldpServer sldp;

    /** The MJPEG IP cameras' stand-in on 127.0.0.1 (its frames: those a program adds). */
    public synchronized MjpegServer mjpeg() throws IOException {
        if (mjpeg == null) {
            mjpeg = new MjpegServer(0);
        }
        return mjpeg;
    }

    /** The streaming cameras' SLDP stand-in on 127.0.0.1, over TLS (its streams: those a program adds). */
    public synchronized SldpServer sldp() throws IOException {
        if (sldp == null) {
            try {
                sldp = SldpServer.startTls(0);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return sldp;
    }

    public synchronized void stop() {
        try {
            if (mjpeg != null) {
                mjpeg.stop();
            }
            if (sldp != null) {
                sldp.stop();
            }
        } catch (IOException ignored) {
        }
    }

    /** The zip area the point lies in, the nearest one when areas overlap; null outside them all. */
    public Place placeAt(double latitude, double longitude) {
        Place found = null;
        double best = Double.MAX_VALUE;
        for (Place place : places) {
            double km = distanceKm(latitude, longitude, place.latitude, place.longitude);
            if (km <= place.radiusKm && km < best) {
                best = km;
                found = place;
            }
        }
        return found;
    }

    public Country countryAt(double latitude, double longitude) {
        for (Country country : countries) {
            if (latitude >= country.south && latitude <= country.north && longitude >= country.west && longitude <= country.east) {
                return country;
            }
        }
        return null;
    }

    public Filter addFilter(String owner, Map<String, String> fields) {
        Filter filter = new Filter(owner, fields);
        filters.put(filter.uuid, filter);
        return filter;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
