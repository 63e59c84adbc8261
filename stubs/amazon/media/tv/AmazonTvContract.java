// Stand-in for the TV platform's contract class: only the members this provider calls. The URIs
// are the ones TableType matches on authority "amazon.media.tv".
package amazon.media.tv;

import android.content.ContentUris;
import android.net.Uri;

public final class AmazonTvContract {
    private static final Uri BASE_URI = Uri.parse("content://amazon.media.tv");

    public static final class ScheduledRecording {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "scheduled_recording");
    }

    public static Uri buildScheduledRecordingUri(long rowId) {
        return ContentUris.withAppendedId(ScheduledRecording.CONTENT_URI, rowId);
    }

    public static Uri buildRecordingRuleUri(long rowId) {
        return ContentUris.withAppendedId(Uri.withAppendedPath(BASE_URI, "recording_rule"), rowId);
    }

    public static Uri buildFireTvRecordedProgramUri(long rowId) {
        return ContentUris.withAppendedId(Uri.withAppendedPath(BASE_URI, "recorded_program"), rowId);
    }
}
