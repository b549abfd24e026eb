/*
 * Three static string arrays of three entries each, holding zip codes, venue names and venue ids
 * as text, so the zip codes keep their leading zeros.
 */
package app.service;

public class VenueData {
    public static String[] zipCodes = new String[]{
            "02035",
            "02210",
            "04650"
    };
    public static String[] venueNames = new String[]{
            "Northgate Arena",
            "Harbor Convention Authority",
            "Valle Central Coliseum"
    };
    public static String[] venueIds = new String[]{
            "20316",
            "18351",
            "25678"
    };

}
