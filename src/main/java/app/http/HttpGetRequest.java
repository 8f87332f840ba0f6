/*
 * Performs one HTTPS GET. The parameter map is URL-encoded into a query string appended to the
 * base URL, headers gathered through addHeader are set on the connection, and the status code and
 * the whole body come back as an HttpResponse. The params map is stored by reference and read only
 * in execute(), so headers and parameters must be in place before that call.
 */
package app.http;

import com.google.firebase.crashlytics.internal.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {

    private final String url;
    private final Map params;
    private final Map headers;

    public HttpGetRequest( final String url, final Map params ) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    /**
     * Joins entries as key=value in the map's iteration order, with no leading '&' on the first.
     * Values are URL-encoded as UTF-8 and a null value gives 'key=', while keys are appended
     * unchanged.
     */
    private String buildQuery( final Map params ) throws UnsupportedEncodingException {
        final StringBuilder query = new StringBuilder();
        final Set keySet = params.entrySet();
        final Iterator iterator = keySet.iterator();
        if ( !iterator.hasNext() ) {
            return "";
        }
        Map.Entry param = (Map.Entry) iterator.next();
        query.append( param.getKey() ).append( "=" )
                .append( param.getValue() == null ? "" : URLEncoder.encode((String) param.getValue(), "UTF-8") );
        while ( iterator.hasNext() ) {
            param = (Map.Entry) iterator.next();
            query.append( "&" ).append( param.getKey() ).append( "=" )
                    .append( param.getValue() == null ? "" : URLEncoder.encode((String) param.getValue(), "UTF-8") );
        }
        return query.toString();
    }

    private String appendQuery( final String url, final Map params )
            throws UnsupportedEncodingException
    {
        final String query = buildQuery( params );
        if ( query.isEmpty() ) {
            return url;
        }
        if ( url.contains( "?" ) ) {
            return url + ( url.endsWith( "&" ) ? query : "&" + query );
        }
        return url + "?" + query;
    }

    /**
     * Decodes the body as UTF-8 in chunks of 8192 chars until read returns -1; the caller closes
     * the stream.
     */
    private String readStream( final InputStream inputStream ) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream ,"UTF-8"));
        final char[] buffer = new char[8192];
        final StringBuilder content = new StringBuilder();
        int read;

        while ( ( read = reader.read( buffer ) ) != -1 ) {
            content.append( buffer, 0, read );
        }
        return content.toString();
    }

    public HttpResponse execute() throws IOException {
        HttpResponse result;
        InputStream inputStream = null;
        HttpsURLConnection urlConnection = null;

        try {
            final String newUrl = this.appendQuery(url, params);
            Logger.getLogger().i("GET Request URL: "+newUrl);

            // The URL must use https, because the connection is cast to HttpsURLConnection.
            urlConnection = (HttpsURLConnection) new URL( newUrl ).openConnection();
            // Both timeouts are 10 seconds, so a stalled connect or read fails with an exception
            // instead of blocking.
            urlConnection.setReadTimeout( 10000 /* milliseconds */ );
            urlConnection.setConnectTimeout( 10000 /* milliseconds */ );
            urlConnection.setRequestMethod( "GET" );

            final Set hdrSet = headers.entrySet();
            final Iterator iterator = hdrSet.iterator();

            while ( iterator.hasNext() ) {
                final Map.Entry<String, String> header = (Map.Entry<String, String>) iterator.next();
                urlConnection.addRequestProperty( header.getKey(), header.getValue() );
            }

            urlConnection.connect();

            final int responseCode = urlConnection.getResponseCode();
            // The status is read before the body. For error statuses, HttpURLConnection's
            // getInputStream throws, so those reach the caller as an IOException instead of an
            // HttpResponse.
            inputStream = urlConnection.getInputStream();

            String responseBody = null;
            if ( inputStream != null ) {
                responseBody = readStream( inputStream );
            }

            result = new HttpResponse( responseCode, responseBody );
        }
        finally {
            // Runs on success and on failure, releasing both the stream and the connection.
            if ( inputStream != null ) {
                inputStream.close();
            }
            if ( urlConnection != null ) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public HttpGetRequest addHeader( final String key, final String value ) {
        headers.put( key,value );
        return this;
    }

}
