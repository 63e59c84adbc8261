/*
 * Static helpers that append one path segment to a URI and join three strings.
 */
package com.amazon.providers.tv;

import android.net.Uri;
import android.support.annotation.NonNull;

public final class UriHelper {
    public static Uri buildPathUri(@NonNull Uri baseUri, String path) {
        Uri.Builder uriBuilder = baseUri.buildUpon();
        uriBuilder.appendPath(path);
        return uriBuilder.build();
    }

    /**
     * Joins with no separator, so "p7", "1000" and "2000" give "p710002000".
     */
    @NonNull
    public static String concatenate(@NonNull String path1, @NonNull String path2,
            @NonNull String path3) {
        return path1 + path2 + path3;
    }
}
