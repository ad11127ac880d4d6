package com.jalronix.android.foudre;

/**
 * One weather reading as the service sends it: temperature in °C, humidity in % and pressure in
 * hPa, kept as the strings of the answer's "value" attributes.
 */
public class WeatherData {
    /**
     * A field stays null when the answer lacks it. A missing temperature counts as a failed
     * reading.
     */
    private String temperature;
    private String humidity;
    private String pressure;

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }
}
