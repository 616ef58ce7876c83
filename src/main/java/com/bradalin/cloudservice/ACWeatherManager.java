/*
 * Fetches outdoor PM2.5 readings and the latest weather for a city from the zc-weather service.
 * Each public method passes its argument check to the inherited invalid and returns without
 * sending when that reports true. Otherwise it builds a request with cityMsg, adds any extra
 * parameter, and hands it to the inherited sendReq with a listener. The listener's finish turns
 * the reply's ACObject fields into ACPM25 or ACWeather values and calls callback.success. The
 * hourly and daily queries share sendForList, which differs from the single-value queries only in
 * reading a list.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPM25;
import com.bradalin.service.ACWeather;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市的室外 PM2.5 和天气，经云端服务 zc-weather；公开数据，不需登录
 */
public class ACWeatherManager extends ACBaseManager {
    public ACWeatherManager() {
        super("zc-weather", 1, true);
    }

    /**
     * Reads "avg" with getInt, which gives 0 when the key is missing and narrows the long. Reads
     * "timestamp" with getString, which gives an empty string when it is missing.
     */
    private static ACPM25 toPM25(ACObject o) {
        return new ACPM25(o.getInt("avg"), o.getString("timestamp"));
    }

    /**
     * Every request here needs the "city" parameter, so it is added once at this point, after msg
     * builds the message that carries the operation name.
     */
    private static ACMsg cityMsg(String name, String city) {
        ACMsg msg = msg("", name);
        msg.put("city", city);
        return msg;
    }

    public void getLatestPM25(String city, final PayloadCallback<ACPM25> callback) {
        // city must not be null: city.length() throws NullPointerException before invalid runs.
        if (invalid(city.length() <= 0, callback)) {
            return;
        }
        sendReq(cityMsg("getLatestPM25", city), callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Expects the reply to carry a nested "pm25" object, which is converted the same
                // way as each list element.
                callback.success(toPM25(retMsg.getACObject("pm25")));
            }
        });
    }

    /** 最近 hours 小时每小时的值，时间早的在前 */
    public void getLastHoursPM25(String city, int hours, PayloadCallback<List<ACPM25>> callback) {
        // One combined check, so a city of "x" with hours 0 is rejected just like an empty city.
        if (invalid(city.length() <= 0 || hours <= 0, callback)) {
            return;
        }
        ACMsg msg = cityMsg("getLastHoursPM25", city);
        msg.put("hours", hours);
        sendForList(msg, callback);
    }

    /** 最近 days 天每天的值，时间早的在前 */
    public void getLastDaysPM25(String city, int days, PayloadCallback<List<ACPM25>> callback) {
        if (invalid(city.length() <= 0 || days <= 0, callback)) {
            return;
        }
        ACMsg msg = cityMsg("getLastDaysPM25", city);
        msg.put("days", days);
        sendForList(msg, callback);
    }

    /**
     * Converts the reply's "list" element by element into a new list, so the server's oldest-first
     * order is kept and an empty list yields an empty result.
     */
    private void sendForList(ACMsg msg, final PayloadCallback<List<ACPM25>> callback) {
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                List<ACPM25> result = new ArrayList<ACPM25>();
                List<ACObject> list = retMsg.getList("list");
                for (ACObject o : list) {
                    result.add(toPM25(o));
                }
                callback.success(result);
            }
        });
    }

    public void getLatestWeather(String city, final PayloadCallback<ACWeather> callback) {
        if (invalid(city.length() <= 0, callback)) {
            return;
        }
        sendReq(cityMsg("getLatestWeather", city), callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg retMsg) {
                // Read as Number because ACObject stores whole JSON numbers as Long and others as
                // Double. A reply of 21 and one of 21.5 both reach doubleValue as 21.0 and 21.5.
                Number temperature = retMsg.getACObject("weather").get("temperature");
                callback.success(new ACWeather(temperature.doubleValue()));
            }
        });
    }
}
