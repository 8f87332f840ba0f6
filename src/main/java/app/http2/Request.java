/*
 * Immutable HTTP request made of a URL and headers, built only through the nested Builder. The
 * Builder collects headers and the URL, rejects a null URL, and build() refuses to run until a URL
 * has been set.
 */
package app.http2;

import app.http.Headers;

public final class Request {

    private final Headers headers;
    private final HttpUrl url;

    public static class Builder {
        /**
         * Headers accumulate, so calling addHeader twice with the same name keeps both values.
         */
        private Headers.Builder headers = new Headers.Builder();
        private HttpUrl url;

        public Request build() {
            if (this.url == null) {
                throw new IllegalStateException("url == null");
            }
            return new Request(this);
        }

        public Builder addHeader(String name, String value) {
            this.headers.add(name, value);
            return this;
        }

        public Builder url(HttpUrl url) {
            if (url == null) {
                throw new IllegalArgumentException("url == null");
            }
            this.url = url;
            return this;
        }
    }

    /**
     * The headers are fixed when the Request is built, so later addHeader calls on the same
     * builder do not change this Request.
     */
    private Request(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers.build();
    }

    public Headers getHeaders() {
        return this.headers;
    }

    public HttpUrl getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        // Only the URL is printed; headers are left out.
        return "Request{url=" + this.url + '}';
    }
}
