/*
 * Immutable PM2.5 reading: an integer average and a timestamp string. ACWeatherManager builds
 * these from reply fields.
 */
package com.bradalin.service;

/**
 * 一个城市某小时或某天的室外 PM2.5
 */
public class ACPM25 {
    public final int avg;
    /** 小时数据为 yyyy-MM-dd HH，天数据为 yyyy-MM-dd */
    private final String timestamp;

    public ACPM25(int avg, String timestamp) {
        this.avg = avg;
        this.timestamp = timestamp;
    }

    public int getAvg() {
        return avg;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Example output: ACPM25{avg=35, timestamp=2020-01-01 08} for an hourly reading.
        return "ACPM25{avg=" + avg + ", timestamp=" + timestamp + "}";
    }
}
