/*
 * Converts chapter-marker lists and the two playback enums to and from strings. Lists are written
 * as JSON array text with org.json and read back with Gson. A null input gives null, and a list
 * that fails to convert is logged and also gives null. Enums are stored by constant name. A null
 * string reads back as NOT_DOWNLOADED or UNPLAYED, while a null enum writes as null, so null does
 * not survive a round trip.
 */
package de.tordevo.android.app.spon.audio.database;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

import com.google.gson.GsonBuilder;

public final class AudioDatabaseConverter {

    public final ArrayList chapterMarkerTimeCodesSecondsFromString(String timeCodes ) {
        if( timeCodes == null ) return null;
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Integer elements; for example "[0,95,310]" becomes a list of 0, 95 and 310.
            Type listType = new TypeToken<ArrayList<Integer>>() { }.getType();
            return (ArrayList) new GsonBuilder().create().fromJson(timeCodes, listType);
        } catch( Exception exception ) {
            Log.e("logging_audio", "Exception when converting String to chapter marker time codes for database: " + exception);
            return null;
        }
    }

    public final String chapterMarkerTimeCodesToString(ArrayList timeCodes ) {
        if( timeCodes == null ) return null;
        try {
            // JSONArray copies the collection's elements; for example titles "Intro" and "News"
            // become ["Intro","News"].
            JSONArray jSONArray = new JSONArray(timeCodes);
            return jSONArray.toString();
        } catch( Exception exception ) {
            Log.e("logging_audio", "Exception when converting chapter marker time codes to String for database: " + exception);
            return null;
        }
    }

    public final ArrayList chapterMarkerTitlesFromString(String titles) {
        if( titles == null ) return null;
        try {
            Type listType = new TypeToken<ArrayList<String>>() { }.getType();
            // A string that is not a JSON array of strings throws inside fromJson, and the catch
            // block turns that into null.
            return (ArrayList) new GsonBuilder().create().fromJson(titles, listType);
        } catch( Exception exception ) {
            Log.e("logging_audio", "Exception when converting String to chapter marker titles for database: " + exception);
            return null;
        }
    }

    public final String chapterMarkerTitlesToString(ArrayList titles ) {
        if( titles == null ) return null;
        try {
            JSONArray jSONArray = new JSONArray(titles);
            return jSONArray.toString();
        } catch( Exception exception ) {
            Log.e("logging_audio", "Exception when converting chapter marker titles to String for database: " + exception);
            return null;
        }
    }

    public final DownloadState toDownloadState(String value ) {
        // valueOf needs the exact constant name. Any other non-null string throws
        // IllegalArgumentException, which, unlike the list converters, is not caught here.
        return value == null ? DownloadState.NOT_DOWNLOADED : DownloadState.valueOf(value);
    }

    public final String fromDownloadState(DownloadState value ) {
        return value == null ? null : value.name();
    }

    public final PlaybackState toPlaybackState(String value ) {
        return value == null ? PlaybackState.UNPLAYED : PlaybackState.valueOf(value);
    }

    public final String fromPlaybackState(PlaybackState value ) {
        return value == null ? null : value.name();
    }
}
