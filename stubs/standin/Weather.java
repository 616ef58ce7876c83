package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the purifier cloud server's weather service (zc-weather): outdoor PM2.5 and
 * temperature per city, first read from weather.json beside this file, then as set by set().
 * Past hours and days read the value that was in force then.
 */
public class Weather {
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    /** Per city: time set -> PM2.5. */
    private final Map<String, TreeMap<Long, Integer>> pm25 = new HashMap<>();
    private final Map<String, Double> temperature = new HashMap<>();

    Weather(CloudStandIn cloud) {
        load();
        cloud.handle("zc-weather", "getLatestPM25", c -> new JSONObject().put("pm25",
                pm25At(c.body.getString("city"), System.currentTimeMillis(), "yyyy-MM-dd HH")));
        cloud.handle("zc-weather", "getLastHoursPM25", c -> last(c.body.getString("city"), c.body.getInt("hours"),
                HOUR, "yyyy-MM-dd HH"));
        cloud.handle("zc-weather", "getLastDaysPM25", c -> last(c.body.getString("city"), c.body.getInt("days"),
                DAY, "yyyy-MM-dd"));
        cloud.handle("zc-weather", "getLatestWeather", c -> {
            String city = c.body.getString("city");
            synchronized (this) {
                history(city);
                return new JSONObject().put("weather", new JSONObject().put("temperature", temperature.get(city))
                        .put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH").format(new Date())));
            }
        });
    }

    /** Sets the city's PM2.5 and temperature from now on (a new city is added). */
    public synchronized void set(String city, int pm25Value, double temperatureValue) {
        pm25.computeIfAbsent(city, k -> new TreeMap<>()).put(System.currentTimeMillis(), pm25Value);
        temperature.put(city, temperatureValue);
    }

    private void load() {
        try (InputStream in = Weather.class.getResourceAsStream("weather.json")) {
            JSONObject cities = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> it = cities.keys(); it.hasNext(); ) {
                String city = it.next();
                JSONObject w = cities.getJSONObject(city);
                pm25.computeIfAbsent(city, k -> new TreeMap<>()).put(0L, w.getInt("pm25"));
                temperature.put(city, w.getDouble("temperature"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("weather.json: " + e.getMessage());
        }
    }

    private TreeMap<Long, Integer> history(String city) throws CloudError {
        TreeMap<Long, Integer> h = pm25.get(city);
        if (h == null) {
            throw new CloudError(3002, "没有该城市的数据: " + city);
        }
        return h;
    }

    private synchronized JSONObject pm25At(String city, long time, String format) throws CloudError, JSONException {
        int v = history(city).floorEntry(time).getValue();
        return new JSONObject().put("avg", v).put("timestamp", new SimpleDateFormat(format).format(new Date(time)));
    }

    /** The last n periods up to now, oldest first, each with the value in force 0..n-1 periods ago. */
    private JSONObject last(String city, int n, long period, String format) throws CloudError, JSONException {
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (int i = n - 1; i >= 0; i--) {
            list.put(pm25At(city, now - i * period, format));
        }
        return new JSONObject().put("list", list);
    }
}
