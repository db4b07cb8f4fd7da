/*
 * Turns a latitude and longitude into a readable address, checking a process-wide cache before
 * making a reverse-geocoding request over the network. Two static lists run in parallel: entry i
 * of locall is the key "lat lng" and entry i of localad is its address. The constructor loads the
 * cache from gps.addr while the lists are empty and looks up the key. On a miss it builds the
 * request URL from settings, fetches the reply and reads display_name; when an address is found it
 * appends the entry and rewrites the file. getAddress then returns the result, or null on any
 * failure.
 */
package com.selronor.lexi_bike;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

class GpsToAddress {
    /**
     * Keys are built by joining the two doubles as strings, so a lookup hits only when both print
     * the same way; 37.5 and 127.0 give "37.5 127.0".
     */
    static ArrayList<String> locall = new ArrayList<String>();
    static ArrayList<String> localad = new ArrayList<String>();

    double latitude;
    double longitude;

    /**
     * Stays null when the request, the parse or the field lookup fails.
     */
    String regionAddress = null; // return 값
    final TypeAdapter<JsonElement> strictAdapter = new Gson().getAdapter(JsonElement.class);

    public GpsToAddress(double lat, double lng, Locale currentLocale, Context ctx) throws Exception
    {
        latitude = lat;
        longitude = lng;
        // Loads only while the cache is empty, so a missing or empty file is tried again on each
        // construction.
        if (locall.size() == 0) {
            LoadAddress("gps", ctx);
        }
        TLOG("GpsToAddress size " + locall.size());
        if (locall.contains(lat + " " + lng)) {
            TLOG("GpsToAddress find ok " + lat + " " + lng);
            // contains has already found the key; this loop only finds its index to read the
            // matching address.
            for (int i = 0; i < locall.size(); i++) {
                if (locall.get(i).equals(lat + " " + lng)) {
                    regionAddress = localad.get(i);
                    break;
                }
            }
        } else {
            TLOG("GpsToAddress no find " + lat + " " + lng);
            try {
                // Any failure in building the URL, the network call or parsing ends here, leaving
                // the address null and nothing cached.
                regionAddress = getDisplayName(getJSONData(getApiAddress(currentLocale, ctx)));
            } catch (Exception e) {
                regionAddress = null;
                return;
            }
            // No address in the reply: nothing is cached, so the coordinate is asked again later.
            if (regionAddress == null)
                return;

            // Both lists grow together to keep their indexes aligned; the whole cache is then
            // written out again.
            locall.add(lat + " " + lng);
            localad.add(regionAddress);
            SaveAddress("gps", ctx);
        }
    }
    /**
     * Its body is empty, so the log calls in this class have no effect.
     */
    public static void TLOG(String log){
    }

    /**
     * Writes each entry as "lat lng address" on its own line to FileName.addr in private storage,
     * replacing the file.
     */
    public static void SaveAddress(String FileName, Context ctx) {
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(FileName + ".addr", Context.MODE_PRIVATE);
            for (int j = 0; j < locall.size(); j++) {
                String line = locall.get(j) + " " + localad.get(j) + "\n";
                fos.write(line.getBytes());
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties only the in-memory lists; the file stays, so the next constructor loads it again.
     */
    public static void ClearAddress() {
        locall.clear();
        localad.clear();
    }
    public static void LoadAddress(String FileName, Context ctx) {
        TLOG("LoadAddress");
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(FileName + ".addr");
            if (fis != null) {
                String readData;
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                do {
                    readData = bufferedReader.readLine();
                    if (readData == null) {
                        break;
                    }
                    TLOG("LoadAddress " + readData);
                    String loc = "";
                    String adr = "";
                    // The key ends at the second space and the rest is the address: "37.5 127.0
                    // Main St, Town" gives "37.5 127.0" and "Main St, Town". Lines with fewer than
                    // two spaces are skipped.
                    int p0 = readData.indexOf(" ");
                    if (p0 != -1) {
                        int p1 = readData.indexOf(" ", p0 + 1);
                        if (p1 != -1) {
                            loc = readData.substring(0, p1);
                            adr = readData.substring(p1 + 1);
                            locall.add(loc);
                            localad.add(adr);
                        }
                    }
                } while (readData != null);
                bufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 지오코딩을 이용하여 address를 받아오는 부분
    private String getApiAddress(Locale currentLocale, Context ctx) {
        SharedPreferences mSettings = ctx.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        String addr = mSettings.getString("geoURL", "https://geocode.maps.co/reverse?lat=");
        String addrComma = mSettings.getString("geoURLComma", "&lon=");
        String addrPeriod = mSettings.getString("geoURLPeriod", "&format=json");
            // Joins the saved base, latitude, the "comma" piece, longitude and the "period" piece,
            // then the language; with the defaults the tail reads
            // lat=37.5&lon=127.0&format=json&language=ko.
            return addr + latitude + addrComma + longitude+addrPeriod+ "&language="+ currentLocale.getLanguage();
    }
    // 지정된 URL에서 json 결과를 받아오는 부분
    private String getJSONData(String apiAddress) throws Exception {
        String jsonString = new String();
        URL url = new URL(apiAddress);
        URLConnection conn = url.openConnection();

        // 지정된 URL에 접속하여 json형태의 결과값 받아오기
        BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        // Reply lines are joined without newlines; errors from the connection or the read go to
        // the caller.
        while ((line = bf.readLine()) != null) {
            jsonString = jsonString.concat(line);
        }
        bf.close();
        return jsonString;
    }

    /**
     * Reads formatted_address from the first element of results; a reply without them throws
     * rather than returning null.
     */
    private String getRegionAddress(String jsonString) {
        JSONObject json;

        json = (JSONObject) JSONValue.parse(jsonString);
        JSONArray addrJsonArray = (JSONArray) json.get("results");
        return (String) ((JSONObject) addrJsonArray.get(0)).get("formatted_address");
    }
    /**
     * Parses with Gson's JsonElement adapter only to check syntax; a syntax or I/O error gives
     * false.
     */
    public boolean isValid(String json) {
        try {
            strictAdapter.fromJson(json);
        } catch (JsonSyntaxException | IOException e) {
            return false;
        }
        return true;
    }
    /**
     * Returns null for text that fails isValid, for a top level that is not an object, or for a
     * missing display_name (a failed cast is caught); {"display_name":"Town"} gives "Town".
     */
    private String getDisplayName(String jsonString) {
        if(!isValid(jsonString)) return null;
        JSONObject json;
        try {
            json = ( JSONObject ) JSONValue.parse(jsonString);
            return (String) json.get("display_name");
        }catch (Exception e){
            return null;
        }
    }
    public String getAddress() {
        return regionAddress;
    }
}
