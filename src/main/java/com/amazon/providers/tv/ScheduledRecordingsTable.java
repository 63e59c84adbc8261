/*
 * Defines the scheduled_recording SQLite table. It covers creation with two indexes, an upgrade
 * that adds columns to older layouts, a bare-to-qualified column map, an insert that stamps the
 * calling package, and a query filter on scheduled_recording_id. The constructor gives the base
 * class the table name, the string "start_time_utc_millis ASC" and the column map, and the
 * overridden methods supply the table-specific steps. insertRow returns a content URI for the new
 * row, preferring one built from program id and time span over the row id. createTable and
 * upgradeTable both lead to the same 32 columns, so a new column needs a change in both and a
 * COLUMN_MAP entry.
 */
package com.amazon.providers.tv;

import amazon.media.tv.AmazonTvContract;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class ScheduledRecordingsTable extends TableSchema {
    /**
     * Capacity 32 equals the entries put below, one for each column in the create statement. Each
     * value is its key prefixed with "scheduled_recording.".
     */
    private static final Map<String, String> COLUMN_MAP = new HashMap<>(32);

    static {
        COLUMN_MAP.put("_id", "scheduled_recording._id");
        COLUMN_MAP.put("package_name", "scheduled_recording.package_name");
        COLUMN_MAP.put("automatic_delete",
                "scheduled_recording.automatic_delete");
        COLUMN_MAP.put("automatic_delete_after_utc_millis",
                "scheduled_recording.automatic_delete_after_utc_millis");
        COLUMN_MAP.put("channel_id", "scheduled_recording.channel_id");
        COLUMN_MAP.put("closed_captioning",
                "scheduled_recording.closed_captioning");
        COLUMN_MAP.put("end_padding_time_millis",
                "scheduled_recording.end_padding_time_millis");
        COLUMN_MAP.put("end_time_utc_millis",
                "scheduled_recording.end_time_utc_millis");
        COLUMN_MAP.put("episode_display_number",
                "scheduled_recording.episode_display_number");
        COLUMN_MAP.put("episode_number", "scheduled_recording.episode_number");
        COLUMN_MAP.put("episode_title", "scheduled_recording.episode_title");
        COLUMN_MAP.put("input_id", "scheduled_recording.input_id");
        COLUMN_MAP.put("internal_provider_data",
                "scheduled_recording.internal_provider_data");
        COLUMN_MAP.put("internal_provider_flag1",
                "scheduled_recording.internal_provider_flag1");
        COLUMN_MAP.put("internal_provider_flag2",
                "scheduled_recording.internal_provider_flag2");
        COLUMN_MAP.put("internal_provider_flag3",
                "scheduled_recording.internal_provider_flag3");
        COLUMN_MAP.put("internal_provider_flag4",
                "scheduled_recording.internal_provider_flag4");
        COLUMN_MAP.put("long_description",
                "scheduled_recording.long_description");
        COLUMN_MAP.put("program_id", "scheduled_recording.program_id");
        COLUMN_MAP.put("recording_options",
                "scheduled_recording.recording_options");
        COLUMN_MAP.put("recording_rule_id",
                "scheduled_recording.recording_rule_id");
        COLUMN_MAP.put("release_year", "scheduled_recording.release_year");
        COLUMN_MAP.put("scheduled_recording_id",
                "scheduled_recording.scheduled_recording_id");
        COLUMN_MAP.put("season_display_number",
                "scheduled_recording.season_display_number");
        COLUMN_MAP.put("season_number", "scheduled_recording.season_number");
        COLUMN_MAP.put("season_title", "scheduled_recording.season_title");
        COLUMN_MAP.put("short_description",
                "scheduled_recording.short_description");
        COLUMN_MAP.put("show_id", "scheduled_recording.show_id");
        COLUMN_MAP.put("start_padding_time_millis",
                "scheduled_recording.start_padding_time_millis");
        COLUMN_MAP.put("start_time_utc_millis",
                "scheduled_recording.start_time_utc_millis");
        COLUMN_MAP.put("title", "scheduled_recording.title");
        COLUMN_MAP.put("version", "scheduled_recording.version");
    }

    /**
     * The second argument has SQL ORDER BY form, ascending by start time.
     */
    ScheduledRecordingsTable() {
        super("scheduled_recording", "start_time_utc_millis ASC", COLUMN_MAP);
    }

    /**
     * Builds the row-id URI only. insertRow may return a program-and-time path URI for the same
     * row instead, so the two need not match.
     */
    @Override
    @NonNull
    final Uri buildUri(long rowId) {
        return AmazonTvContract.buildScheduledRecordingUri(rowId);
    }

    /**
     * Mutates the caller's values, overwriting any package_name with callingPackage. A null
     * callingPackage breaks the NOT NULL constraint; SQLiteDatabase.insert then returns -1 rather
     * than throwing, and this method returns null. On success the result starts as the row-id URI.
     */
    @Override
    @Nullable
    final Uri insertRow(@Nullable String callingPackage, @NonNull SQLiteDatabase db,
            ContentValues values) {
        values.put("package_name", callingPackage);
        long rowId = db.insert("scheduled_recording", null, values);
        Uri uri = null;
        if (rowId != -1L) {
            uri = AmazonTvContract.buildScheduledRecordingUri(rowId);
            // getAsString turns a Long stored in values into its decimal text, so numeric times
            // still pass the emptiness checks below.
            String programId = values.getAsString("program_id");
            String startTimeUtcMillis = values
                    .getAsString("start_time_utc_millis");
            String endTimeUtcMillis = values.getAsString("end_time_utc_millis");
            // Prefer a URI keyed by program id and time span when all three are present.
            if (!TextUtils.isEmpty(programId)
                    && !TextUtils.isEmpty(startTimeUtcMillis)
                    && !TextUtils.isEmpty(endTimeUtcMillis)) {
                // Example: program_id "p7", start "1000" and end "2000" give "p710002000", which
                // is appended as one path segment to ScheduledRecording.CONTENT_URI.
                String uniqueId = UriHelper.concatenate(programId,
                        startTimeUtcMillis, endTimeUtcMillis);
                uri = UriHelper.buildPathUri(AmazonTvContract.ScheduledRecording.CONTENT_URI,
                        uniqueId);
            } else {
                // The row is already inserted and the row-id URI is still returned; only the log
                // records that the program-and-time URI could not be built.
                Log.e("FTP_ScheduledRecordings", "buildCustomUri failed");
            }
        }
        return uri;
    }

    /**
     * Creates the table, then indexes on package_name and channel_id, which must follow the table.
     * There is no IF NOT EXISTS, so execSQL throws if the table already exists.
     */
    @Override
    final void createTable(SQLiteDatabase db) {
        Log.i("FTP_ScheduledRecordings",
                "Creating scheduled recordings table schema.");
        // An insert lacking package_name, channel_id, end_time_utc_millis, input_id,
        // scheduled_recording_id, start_time_utc_millis or version fails its NOT NULL constraint.
        // The -9223372036854775808 default is Long.MIN_VALUE, and every default here matches the
        // upgrade path.
        db.execSQL("CREATE TABLE scheduled_recording ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "package_name TEXT NOT NULL,"
                + "automatic_delete INTEGER DEFAULT 1,"
                + "automatic_delete_after_utc_millis INTEGER "
                + "DEFAULT -9223372036854775808,"
                + "channel_id INTEGER NOT NULL,"
                + "closed_captioning INTEGER DEFAULT 0,"
                + "end_padding_time_millis INTEGER DEFAULT 0,"
                + "end_time_utc_millis INTEGER NOT NULL,"
                + "episode_display_number TEXT,"
                + "episode_number TEXT,"
                + "episode_title TEXT,"
                + "input_id TEXT NOT NULL,"
                + "internal_provider_data BLOB,"
                + "internal_provider_flag1 INTEGER,"
                + "internal_provider_flag2 INTEGER,"
                + "internal_provider_flag3 INTEGER,"
                + "internal_provider_flag4 INTEGER,"
                + "long_description TEXT,"
                + "program_id TEXT,"
                + "recording_options TEXT,"
                + "recording_rule_id TEXT,"
                + "release_year TEXT,"
                + "scheduled_recording_id TEXT NOT NULL,"
                + "season_display_number TEXT,"
                + "season_number TEXT,"
                + "season_title TEXT,"
                + "short_description TEXT,"
                + "show_id TEXT,"
                + "start_padding_time_millis INTEGER DEFAULT 0,"
                + "start_time_utc_millis INTEGER NOT NULL,"
                + "title TEXT,"
                + "version TEXT NOT NULL);");
        db.execSQL("CREATE INDEX scheduled_recording_package_name_index "
                + "ON scheduled_recording(package_name);");
        db.execSQL("CREATE INDEX scheduled_recording_channel_id_index "
                + "ON scheduled_recording(channel_id);");
        Log.i("FTP_ScheduledRecordings",
                "Finished creating scheduled recordings table schema.");
    }

    /**
     * Only old versions 3 and below change. They get 18 columns, all nullable or defaulted so
     * existing rows stay valid. The other 14, including every NOT NULL column, must already exist.
     * From 4 upward the method only logs. Each ADD COLUMN throws if the column exists, so this
     * must run once on a table at the old layout.
     */
    @Override
    final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 3) {
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "automatic_delete INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "automatic_delete_after_utc_millis INTEGER "
                    + "DEFAULT -9223372036854775808");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "closed_captioning INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "end_padding_time_millis INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "episode_display_number TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "episode_title TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "internal_provider_data BLOB");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "internal_provider_flag1 INTEGER");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "internal_provider_flag2 INTEGER");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "internal_provider_flag3 INTEGER");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "internal_provider_flag4 INTEGER");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "long_description TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "release_year TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "season_display_number TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "season_title TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "start_padding_time_millis INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "short_description TEXT");
            db.execSQL("ALTER TABLE scheduled_recording ADD COLUMN "
                    + "title TEXT");
        }
        // The guard avoids building the message unless INFO is loggable for this tag.
        if (Log.isLoggable("FTP_ScheduledRecordings", Log.INFO)) {
            Log.i("FTP_ScheduledRecordings",
                    "Successfully upgraded scheduled recordings table from "
                            + "version " + oldVersion + " to " + newVersion);
        }
    }

    /**
     * For ...?scheduled_recording_id=s4, ANDs "scheduled_recording_id=?" onto the builder's
     * selection and appends "s4" to its arguments. The value is bound as an argument rather than
     * written into the SQL text. An absent parameter leaves the builder untouched.
     */
    @Override
    final void applySelection(@NonNull Uri uri,
            @NonNull SelectionBuilder selectionBuilder) {
        String scheduledRecordingId = uri.getQueryParameter("scheduled_recording_id");
        if (scheduledRecordingId != null) {
            selectionBuilder.addSelection("scheduled_recording_id=?",
                    scheduledRecordingId);
        }
    }
}
