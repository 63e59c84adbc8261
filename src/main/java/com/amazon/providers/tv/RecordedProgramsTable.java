/*
 * Defines the recorded_programs table: the column projection used for queries, the full current
 * CREATE statement, and step-by-step ALTER upgrades from older schema versions. FireTvProvider
 * reaches it only through the TableSchema methods, for inserts, queries, updates, deletes and
 * schema changes.
 */
package com.amazon.providers.tv;

import amazon.media.tv.AmazonTvContract;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class RecordedProgramsTable extends TableSchema {
    
    private static final String TAG = "FTP_RecordedProgramsTab";
    /**
     * Maps each column name a caller may request to its table-qualified name. It lists the same 28
     * columns that createTable builds, so a new column needs an entry here as well as in
     * createTable and upgradeTable, or queries naming it are rejected.
     */
    private static final Map<String, String> COLUMN_MAP;
    
    static {
        COLUMN_MAP = new HashMap<String, String>(24);
        COLUMN_MAP.put("_id", "recorded_programs._id");
        COLUMN_MAP.put("package_name", "recorded_programs.package_name");
        COLUMN_MAP.put("input_id", "recorded_programs.input_id");
        COLUMN_MAP.put("internal_provider_channel_id", "recorded_programs.internal_provider_channel_id");
        COLUMN_MAP.put("internal_provider_id", "recorded_programs.internal_provider_id");
        COLUMN_MAP.put("program_id", "recorded_programs.program_id");
        COLUMN_MAP.put("recording_start_time_utc_millis", "recorded_programs.recording_start_time_utc_millis");
        COLUMN_MAP.put("recording_end_time_utc_millis", "recorded_programs.recording_end_time_utc_millis");
        COLUMN_MAP.put("rule_id", "recorded_programs.rule_id");
        COLUMN_MAP.put("show_id", "recorded_programs.show_id");
        COLUMN_MAP.put("automatic_delete", "recorded_programs.automatic_delete");
        COLUMN_MAP.put("automatic_delete_after_utc_millis", "recorded_programs.automatic_delete_after_utc_millis");
        COLUMN_MAP.put("version", "recorded_programs.version");
        COLUMN_MAP.put("soft_removed", "recorded_programs.soft_removed");
        COLUMN_MAP.put("watch_progress_millis", "recorded_programs.watch_progress_millis");
        COLUMN_MAP.put("recording_status", "recorded_programs.recording_status");
        COLUMN_MAP.put("video_quality", "recorded_programs.video_quality");
        COLUMN_MAP.put("closed_captioning", "recorded_programs.closed_captioning");
        COLUMN_MAP.put("release_year", "recorded_programs.release_year");
        COLUMN_MAP.put("start_padding_time_millis", "recorded_programs.start_padding_time_millis");
        COLUMN_MAP.put("end_padding_time_millis", "recorded_programs.end_padding_time_millis");
        COLUMN_MAP.put("epg_start_time_utc_millis", "recorded_programs.epg_start_time_utc_millis");
        COLUMN_MAP.put("epg_end_time_utc_millis", "recorded_programs.epg_end_time_utc_millis");
        COLUMN_MAP.put("external_disk_uuid", "recorded_programs.external_disk_uuid");
        COLUMN_MAP.put("external_disk_available", "recorded_programs.external_disk_available");
        COLUMN_MAP.put("poor_quality", "recorded_programs.poor_quality");
        COLUMN_MAP.put("playback_deep_link_uri", "recorded_programs.playback_deep_link_uri");
        COLUMN_MAP.put("browsable", "recorded_programs.browsable");
    }
    
    RecordedProgramsTable() {
        // The empty default order means queries given no sortOrder have no ORDER BY.
        super("recorded_programs", "", COLUMN_MAP);
    }
    
    @Override
    @NonNull
    final Uri buildUri(long rowId) {
        // This is the URI that insertRow returns and the provider notifies after an insert.
        return AmazonTvContract.buildFireTvRecordedProgramUri(rowId);
    }
    
    @Override
    final void createTable(@NonNull SQLiteDatabase db) {
        Log.i(TAG, "Creating recorded programs table schema.");
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE recorded_programs (");
        builder.append("_id INTEGER PRIMARY KEY,");
        // package_name, input_id, internal_provider_channel_id and version are NOT NULL, so an
        // insert lacking any of them fails: SQLiteDatabase.insert returns -1 and the provider's
        // insert returns null. package_name is set by insertRow from the calling package, which
        // may itself be null.
        builder.append("package_name TEXT NOT NULL,");
        builder.append("input_id TEXT NOT NULL,");
        builder.append("internal_provider_channel_id TEXT NOT NULL,");
        builder.append("internal_provider_id TEXT,");
        builder.append("program_id TEXT,");
        builder.append("playback_deep_link_uri TEXT,");
        // The four time columns default to the smallest 64-bit value.
        builder.append("recording_start_time_utc_millis INTEGER DEFAULT " + Long.MIN_VALUE + ",");
        builder.append("recording_end_time_utc_millis INTEGER DEFAULT " + Long.MIN_VALUE + ",");
        builder.append("epg_start_time_utc_millis INTEGER DEFAULT " + Long.MIN_VALUE + ",");
        builder.append("epg_end_time_utc_millis INTEGER DEFAULT " + Long.MIN_VALUE + ",");
        builder.append("external_disk_uuid TEXT,");
        builder.append("rule_id TEXT,");
        builder.append("show_id TEXT,");
        builder.append("automatic_delete INTEGER DEFAULT 1,");
        builder.append("automatic_delete_after_utc_millis INTEGER DEFAULT -10000,");
        builder.append("external_disk_available INTEGER DEFAULT 0,");
        builder.append("poor_quality INTEGER DEFAULT 0,");
        builder.append("version TEXT NOT NULL,");
        builder.append("soft_removed INTEGER DEFAULT 0,");
        builder.append("watch_progress_millis INTEGER DEFAULT 0,");
        builder.append("recording_status TEXT,");
        builder.append("video_quality TEXT,");
        builder.append("closed_captioning INTEGER DEFAULT 0,");
        builder.append("release_year TEXT,");
        builder.append("start_padding_time_millis INTEGER DEFAULT 0,");
        builder.append("end_padding_time_millis INTEGER DEFAULT 0,");
        builder.append("browsable INTEGER DEFAULT 1");
        builder.append(");");
        db.execSQL(builder.toString());
        // Indexes package_name, the column that insertRow fills with the calling package.
        db.execSQL("CREATE INDEX recorded_programs_package_name_index ON recorded_programs(package_name);");
        Log.i(TAG, "Finished creating recorded programs table schema.");
    }
    
    /**
     * Steps are cumulative: every block whose bound is at least oldVersion runs, in increasing
     * order, so upgrading from 9 adds the version 9, 10, 11 and 12 columns in turn. newVersion is
     * only logged, so a schema change needs both a new block here and a matching change in
     * createTable.
     */
    @Override
    final void upgradeTable(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 2 and below, the table is created whole with the current schema instead of
        // being altered.
        if (oldVersion <= 2) {
            this.createTable(db);
        } else {
            // ALTER TABLE ADD COLUMN appends at the end, so upgraded tables can order their
            // columns differently from new ones; the code here and in the provider looks columns
            // up by name.
            if (oldVersion <= 4) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN internal_provider_id TEXT");
            }
            
            if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN start_padding_time_millis INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN end_padding_time_millis INTEGER DEFAULT 0");
            }
            
            if (oldVersion <= 7) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN recording_status TEXT");
            }
            
            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN video_quality TEXT");
            }
            
            if (oldVersion <= 9) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN epg_start_time_utc_millis INTEGER DEFAULT" + Long.MIN_VALUE);
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN epg_end_time_utc_millis INTEGER DEFAULT" + Long.MIN_VALUE);
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN external_disk_uuid TEXT");
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN external_disk_available INTEGER DEFAULT 0");
            }
            
            if (oldVersion <= 10) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN poor_quality INTEGER DEFAULT 0");
            }
            
            if (oldVersion <= 11) {
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN playback_deep_link_uri TEXT");
            }
            
            if (oldVersion <= 12) {
                // Existing rows get browsable 1 from the default, the same value new inserts
                // receive when they omit it.
                db.execSQL("ALTER TABLE recorded_programs ADD COLUMN browsable INTEGER DEFAULT 1");
            }
            
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Successfully upgraded recorded programs table from version " + oldVersion + " to " + newVersion);
            }
        }
    }
    
    /**
     * Leaves the builder unchanged, so only the caller's selection and the row-id condition from
     * buildQuery filter this table.
     */
    @Override
    final void applySelection(@NonNull Uri uri, @NonNull SelectionBuilder builder) {
    }
}
