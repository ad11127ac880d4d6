/*
 * Builds one WeatherData while a SAX parser walks an XML document. The value attribute of each
 * temperature, humidity or pressure element goes to the matching setter. Call getReading once
 * parsing has finished.
 */
package com.jalronix.android.foudre;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SensorXmlHandler extends DefaultHandler {
    private WeatherData reading;

    public SensorXmlHandler() {
        this.reading = new WeatherData();
    }

    public WeatherData getReading() {
        return reading;
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        // unused
    }

    @Override
    public void endDocument() {
        // unused
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) {
        // unused
    }

    @Override
    public void startDocument() {
        // A fresh reading at the start of each parse keeps values from two documents apart when
        // the handler is reused.
        reading = new WeatherData();
    }

    @Override
    public void startElement(final String uri, final String localName, final String name,
            final Attributes attributes) {
        // Matches on localName, which SAX fills in only for namespace-aware parsers. Other
        // elements are ignored, and a missing value attribute passes null.
        switch (localName) {
            case "temperature":
                reading.setTemperature(attributes.getValue("value"));
                break;

            case "humidity":
                reading.setHumidity(attributes.getValue("value"));
                break;

            case "pressure":
                reading.setPressure(attributes.getValue("value"));
                break;
        }
    }
}
