/*
 * Application subclass that hands out Google Analytics trackers, creating each one on first
 * request and caching it by TrackerId.
 */
package com.jalronix.android.foudre;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class LightningLocatorapp extends Application
{
	public static int launchCount =0;
	public enum TrackerId
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	private HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	/**
	 * Synchronized, so concurrent first calls for one id build a single Tracker. APP and ECOMMERCE
	 * use the app_tracker XML; GLOBAL uses a property id string.
	 */
	synchronized Tracker getTracker(TrackerId trackerId)
	{
		if (!trackers.containsKey(trackerId))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			if (trackerId == TrackerId.APP_TRACKER)
			{
				t = analytics.newTracker(R.xml.app_tracker);
			}
			else if (trackerId == TrackerId.GLOBAL_TRACKER)
			{
				t = analytics.newTracker("UA-00000000-0");
			}
			else
			{
				t = analytics.newTracker(R.xml.app_tracker);
			}
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}
}
