/*
 * Immutable weather value holding only a temperature. ACWeatherManager fills it from the reply's
 * temperature field.
 */
package com.bradalin.service;

/**
 * 一个城市的最新天气
 */
public class ACWeather {
    private final double temperature;

    public ACWeather(double temperature) {
        this.temperature = temperature;
    }

    /** 摄氏度 */
    public double getTemperature() {
        return temperature;
    }
}
