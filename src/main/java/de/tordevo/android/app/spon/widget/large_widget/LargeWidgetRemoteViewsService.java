/*
 * Hands the widget host a new LargeWidgetRemoteViewsFactory for each request, bound to the
 * application context and the request intent, after creating the WidgetDataStore instance on
 * service start.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

import app.widget.large.WidgetDataStore;

/**
 * A service which is in charge of supplying a {@link RemoteViewsService.RemoteViewsFactory}.
 */
public class LargeWidgetRemoteViewsService extends RemoteViewsService
{
    private static final String TAG = LargeWidgetRemoteViewsService.class.getSimpleName();


    @Override
    public void onCreate()
    {
        Context ctx = getApplicationContext();
        // Called before super.onCreate so the store instance exists before any factory asks for
        // it.
        WidgetDataStore.getInstance(ctx);
        super.onCreate();
    }


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        Log.d(TAG,"onGetViewFactory: creating remote views factory.");
        return new LargeWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
