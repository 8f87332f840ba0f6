/*
 * Chooses the configuration a session runs with, keeping one cached config and one expiry date per
 * session type in internal storage. loadConfig compares the current time with the stored expiry.
 * Only once that date has passed does it POST a JSON description of the application and library,
 * then hand the response to ConfigFile for parsing and caching. ConfigExpiry owns the expiry file,
 * and every computeExpiry call overwrites it, so each download outcome decides when the next
 * attempt happens. initConfigCache seeds the cache from the bundled default when nothing has been
 * cached yet.
 */
package app.tracking;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ConfigLoader {

    /* Downloads a new config file once the cached one has expired, otherwise (or if the download fails)
        the cached config file is used, and the default config file from the resources if there is no cached one.
        With the BuildConfig.debugConfigEnabled flag set, the default config file from the resources is always used.
    */
    static ConfigFile loadConfig(Context mContext, SessionType sessionType) {
        if (BuildConfig.debugConfigEnabled) {
            DebugLog.logWarning("DEBUG_CONFIG_ENABLED is enabled. Using local config file!!");
            return ConfigFile.readDefault(mContext, sessionType);
        } else {
            // With no stored expiry the read returns the epoch, so a first run, or one after
            // resetExpiry, always takes the download branch.
            Date nextDownloadTime = ConfigExpiry.readExpiry(mContext, sessionType);

            if (new Date().after(nextDownloadTime)) {
                Logger.debug("Cached config has expired on " + DateFormatter.format(nextDownloadTime));

                JSONObject payload;
                try {
                    // If building the request body throws, the method returns at once without
                    // touching the expiry, so the next call tries to download again.
                    payload = new PayloadBuilder(mContext, sessionType)
                            .addApplication()
                            .addLibrary()
                            .build();
                } catch (Exception ex) {
                    Logger.error(String.format("<%s> " + ex + " while building config file request: " + ex.getMessage(), sessionType));
                    return ConfigFile.readCurrent(mContext, sessionType);
                }

                HttpURLConnection urlConnection = null;
                try {
                    String url = ConfigUrls.fromSetting(mContext, sessionType, "config", ConfigUrls.getConfigUrl(sessionType));
                    Logger.info(String.format("<%s> Downloading current IOLib config file... (" + url + ")", sessionType));

                    urlConnection = (HttpURLConnection) new URL(url).openConnection();

                    // setDoOutput makes getOutputStream switch the default GET to a POST; the body
                    // must be written and closed before getResponseCode sends the request.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    urlConnection.setRequestProperty("Content-type", "application/json");

                    String payloadStr = payload.toString();
                    Logger.verbose("JSON payload: " + payloadStr);

                    OutputStream out = urlConnection.getOutputStream();
                    out.write(payloadStr.getBytes("UTF-8"));
                    out.flush();
                    out.close();

                    int responseCode = urlConnection.getResponseCode();
                    Logger.debug("HTTP status code: " + responseCode);

                    // The server may report a problem in an IOLError header on any status; it is
                    // only logged and does not change which branch runs.
                    String iolError = urlConnection.getHeaderField("IOLError");
                    if (iolError != null) {
                        Logger.errorTagged("IOLError", iolError);
                    }

                    if (responseCode >= 200 && responseCode < 300) {
                        // 20x responses indicate new and valid config files

                        InputStream in;
                        // Only a Content-Encoding of exactly "gzip" is unpacked here; any other
                        // body is passed to the parser unchanged.
                        if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                            in = new GZIPInputStream(urlConnection.getInputStream());
                        } else {
                            in = urlConnection.getInputStream();
                        }

                        // A parse failure throws into one of the catch clauses below, so nothing
                        // is cached and the existing cache file is read afterwards.
                        ConfigFile configFile = ConfigFile.parse(in, true, sessionType);

                        configFile.saveToCache(mContext, sessionType);
                        Logger.info(String.format("<%s> Download successful. New config file has been cached.", sessionType.value));
                        // computeExpiry here does more than build log text: it stores the new
                        // expiry from this config's TTL. Dropping the line would leave the old,
                        // passed date in place and cause a download on every load.
                        Logger.debug(String.format("<%s> New config file will be valid until " + DateFormatter.format(ConfigExpiry.computeExpiry(mContext, configFile.getTtl(), sessionType)), sessionType.value));
                        return configFile;
                    } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // 304 response indicates that the current config file did not change

                        Logger.info(String.format("<%s> Cached config is up to date.", sessionType));

                        ConfigFile configFile = ConfigFile.readCurrent(mContext, sessionType);
                        // As above, computeExpiry inside the log message renews the expiry from
                        // the cached config's TTL, which is how a 304 postpones the next download.
                        Logger.debug(String.format("<%s> Updating config expiration date. Current config file will be valid until " + DateFormatter.format(ConfigExpiry.computeExpiry(mContext, configFile.getTtl(), sessionType)), sessionType.value));
                        return configFile;
                    } else {
                        // For any other status the expiry is pushed 86400 seconds ahead, the most
                        // computeExpiry allows, and control falls through to the cache read. For
                        // example, a 500 at noon means no new attempt before noon the next day.
                        Logger.error(String.format("<%s> Error fetching current config file. Will try again, but not before " + DateFormatter.format(ConfigExpiry.computeExpiry(mContext, 86400L, sessionType)), sessionType.value));
                    }
                } catch (MalformedURLException e) {
                    Logger.error(String.format("<%s> " + e + " when creating url for sending events:" + e.getMessage(), sessionType.value));
                } catch (IOException e) {
                    // network errors fall back to the cached config file
                    Logger.error(String.format("<%s> %s while downloading config file from server: %s", sessionType.value, e, e.getMessage()));
                } catch (JSONException e) {
                    Logger.error(String.format("<%s> " + e + " while parsing config file from server: " + e.getMessage(), sessionType.value));
                } catch (NoSuchElementException e) {
                    Logger.error(String.format("<%s> " + e + " while parsing config file from server: " + e.getMessage(), sessionType.value));
                } catch(AssertionError e) {
                    // AssertionError is not an Exception, so it needs its own clause to keep it
                    // from escaping the method.
                    Logger.warn(e + " while fetchConfigFile()");
                } catch (Exception e) {
                    Logger.error(String.format("<%s> " + e + " while fetching/parsing config file from server: " + e.getMessage(), sessionType.value));
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                // Reached after a caught exception or a status other than 2xx or 304. An
                // IOException is logged without renewing the expiry, so a network failure leads
                // to another download attempt on the next load.
                Logger.warn(String.format("<%s> Download failed, trying to get config cache file.", sessionType.value));
            } else {
                Logger.debug(String.format("<%s> Cached config is still valid (until " + DateFormatter.format(nextDownloadTime) + ")", sessionType.value));
            }

            try {
                // Reached both when the cache is still valid and after a failed download; a
                // missing file and an unreadable one differ only in the log.
                ConfigFile configFile = ConfigFile.readCache(mContext, sessionType);
                Logger.info(String.format("<%s> Found cached config file - using it.", sessionType.value));
                return configFile;
            } catch(FileNotFoundException e) {
                Logger.error(String.format("<%s> No cached config file found.", sessionType.value));
            } catch (Exception e) {
                Logger.error(String.format("<%s> " + e + " while reading config file from cache: " + e.getMessage(), sessionType.value));
            }

            Logger.debug(String.format("<%s> No cached config file found. Using default config from resources.", sessionType.value));
            return ConfigFile.readDefault(mContext, sessionType);
        }
    }

    /**
     * Seeds the cache from the bundled default only when reading the cache throws
     * FileNotFoundException; a cache file that exists but cannot be read is logged and left alone.
     * The expiry is not touched, so loadConfig still downloads once the stored date has passed.
     */
    static void initConfigCache(Context mContext, SessionType sessionType) {
        try {
            ConfigFile.readCache(mContext, sessionType);
        } catch (FileNotFoundException fnfe) {
            Logger.info("No cached config file found - initializing config cache.");
            try {
                ConfigFile defaultConfigFile = ConfigFile.readDefault(mContext, sessionType);
                defaultConfigFile.saveToCache(mContext, sessionType);
                Logger.info("Writing config file from resources to cache.");
            } catch (Exception e) {
                Logger.error(e + " while reading config file from cache: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger.error(e + " while reading config file from cache: " + e.getMessage());
        }
    }

    abstract static class ConfigExpiry {

        /* Method to determine when the cached/default config file expires and a new config file shall be downloaded.
         * Set (i.e. overwrite) config file expire date, within a range of 10 to 86400 seconds,
         * the actual date is computed using the passed ttl and stored on the filesystem for later read-out.
         */
        static Date computeExpiry(Context mContext, Long ttlSeconds, SessionType sessionType) {
            // ttlSeconds is unboxed here, so a null value throws NullPointerException. Work is in
            // milliseconds: a TTL of 5 becomes 5000 ms and is raised to the 10000 ms minimum,
            // while a TTL of 100000 is cut to 86400000 ms.
            long ttlTime = 1000 * ttlSeconds;
            long ttlMin = 1000 * 10L;
            long ttlMax = 1000 * 24 * 60 * 60L;

            if (ttlTime < ttlMin) {
                DebugLog.logError("ConfigTTL(" + ttlSeconds + "sec) smaller than MIN_CONFIG_TTL(10sec) - using MIN_CONFIG_TTL to calculate expiration date!");
                ttlTime = ttlMin;
            } else if (ttlTime > ttlMax) {
                DebugLog.logError("ConfigTTL(" + ttlSeconds + "sec) larger than MAX_CONFIG_TTL(86400sec) - using MAX_CONFIG_TTL to calculate expiration date!");
                ttlTime = ttlMax;
            }

            // The expiry counts from the moment of this call and is written before it is returned,
            // so callers never need to store it themselves.
            Date nextDownloadTime = new Date(System.currentTimeMillis() + ttlTime);

            writeExpiry(mContext, nextDownloadTime, sessionType);
            return nextDownloadTime;
        }

        // method that does the actual read-out of the expiration time of the config file.
        static synchronized Date readExpiry(Context mContext, SessionType sessionType) {
            // The epoch is the default, so a missing or unreadable file counts as already expired.
            Date nextUpdate = new Date(0);

            // The file holds one serialized Date written by writeExpiry, and any other content
            // falls to the generic handler. Both methods synchronize on ConfigExpiry, so within
            // this process a read never overlaps a write.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(expiryFile(mContext, sessionType)))) {
                nextUpdate = (Date) in.readObject();
            } catch (FileNotFoundException e) {
                // nothing to do
            } catch (Exception e) {
                Logger.warn(e + " while saving next update date for config file.");
            }
            return nextUpdate;
        }

        // method to store the expiration date (of the config file) on the filesystem for later readout for the given session type.
        private static synchronized void writeExpiry(Context mContext, Date someDate, SessionType sessionType) {
            // FileOutputStream truncates the file on opening, so each call replaces the stored
            // date; errors are only logged and the caller still returns its computed date.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(expiryFile(mContext, sessionType)))) {
                out.writeObject(someDate);
            } catch (Exception e) {
                Logger.warn(e + " while saving next update date for config file.");
            }
        }

        private static File expiryFile(Context mContext, SessionType sessionType) {
            // The daltalix folder is shared with the lock file of DefaultLifecycleListener. The
            // expiry name starts with the session type's URL prefix, which gives each type its own
            // file when the prefixes differ.
            File configDir = new File(mContext.getFilesDir(), "daltalix");
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            return new File(configDir, ConfigUrls.getUrlPrefix(sessionType) + "config.ttl");
        }

        // method to reset the expire date of the config file, so the config file is downloaded on the next load.
        static Date resetExpiry(Context mContext, SessionType sessionType) {
            // Storing the epoch makes the next loadConfig treat the cache as expired and download.
            Date nextUpdate = new Date(0);

            writeExpiry(mContext, nextUpdate, sessionType);
            return nextUpdate;
        }
    }
}
