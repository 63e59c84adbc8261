/*
 * Opens the provider's SQLite database and hands all schema work to one TableSchema per table
 * type, stored by enum ordinal. Creation and upgrade both walk the ordinals from 0 up to the type
 * count, so tables are handled in the enum's declared order. Each table decides for itself, from
 * the old version, which steps it needs.
 */
package com.amazon.providers.tv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

final class FireTvDbHelper extends SQLiteOpenHelper {
    
    private static final String DB_NAME = "firetv.db";
    private static final String TAG = "FTP_FireTvProviderDb";
    private static final int VERSION = 13;
    /**
     * Keyed by TableType ordinal; a type with no entry makes getTable return null, which the
     * provider reports as a URI it cannot serve.
     */
    private final SparseArray<TableSchema> tables;
    
    FireTvDbHelper(@NonNull Context context) {
        super(context, DB_NAME, null, VERSION);
        this.tables = new SparseArray<TableSchema>(TableType.count());
        this.tables.put(TableType.SCHEDULED_RECORDINGS_TABLE.ordinal(), new ScheduledRecordingsTable());
        this.tables.put(TableType.RECORDING_RULES_TABLE.ordinal(), new RecordingRulesTable());
        this.tables.put(TableType.RECORDED_PROGRAMS_TABLE.ordinal(), new RecordedProgramsTable());
    }
    
    @Nullable
    final TableSchema getTable(@NonNull TableType type) {
        return this.tables.get(type.ordinal());
    }
    
    @Override
    public final void onConfigure(@NonNull SQLiteDatabase db) {
        // SQLiteOpenHelper calls this before onCreate, onUpgrade and onOpen, so foreign key rules
        // are enforced during schema work too.
        db.setForeignKeyConstraintsEnabled(true);
    }
    
    @Override
    public final void onCreate(@NonNull SQLiteDatabase db) {
        int size = TableType.count();
        for (int i = 0; i < size; i++) {
            TableSchema table = this.tables.get(i);
            if (table != null) {
                table.createTable(db);
            }
        }
        
    }
    
    @Override
    public final void onOpen(@NonNull SQLiteDatabase db) {
        super.onOpen(db);
        Log.i(TAG, "Database opened.");
    }
    
    @Override
    public final void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Upgrading Fire TV provider database from version " + oldVersion + " to " + newVersion);
        }
        
        int size = TableType.count();
        // Each table gets both versions and runs its own cumulative steps from oldVersion onward.
        for (int i = 0; i < size; i++) {
            TableSchema table = this.tables.get(i);
            if (table != null) {
                table.upgradeTable(db, oldVersion, newVersion);
            }
        }
        
    }
}
