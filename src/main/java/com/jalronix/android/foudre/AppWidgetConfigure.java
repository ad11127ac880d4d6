/*
 * Puts a button on each home-screen widget instance. The button sends a broadcast with the custom
 * action "startmeasurement" back to this provider. onReceive catches that action and starts
 * FoudreActivity with the boolean extra "appwidget" set to true. onUpdate wires the button, and
 * onReceive handles the click.
 */
package com.jalronix.android.foudre;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetConfigure extends AppWidgetProvider {

   public void onReceive(Context context, Intent intent)
   {
      // Only the custom action opens the activity; every intent still goes to super, so the
      // standard widget broadcasts keep reaching onUpdate.
      if (intent.getAction().equals("startmeasurement")) {
         Intent measureIntent = new Intent(context, FoudreActivity.class);
         Bundle bundle = new Bundle();
         bundle.putBoolean("appwidget", true);
         measureIntent.putExtras(bundle);
         measureIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // A receiver has no activity task of its own, so the launch needs FLAG_ACTIVITY_NEW_TASK.
         measureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(measureIntent);
      }
      super.onReceive(context, intent);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      final int N = appWidgetIds.length;
      // Each widget id gets its own RemoteViews, but all of them carry the same click intent.
      for (int app=0; app<N; app++) {
         // Récupération des vues
         RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
         Intent buttonIntent = new Intent(context, AppWidgetConfigure.class);
         buttonIntent.setAction("startmeasurement");
         // Request code 2 and an identical intent give every widget one shared PendingIntent;
         // FLAG_UPDATE_CURRENT refreshes its extras rather than making a new one.
         updateViews.setOnClickPendingIntent(R.id.buttonwid,PendingIntent.getBroadcast(context, 2, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         appWidgetManager.updateAppWidget(appWidgetIds[app], updateViews);
      }
   }
}
