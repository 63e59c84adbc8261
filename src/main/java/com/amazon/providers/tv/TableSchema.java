/*
 * Base for one table's schema: the subclass supplies the row URI format, the creation and upgrade
 * SQL, and any extra query conditions. This class owns the table name, default sort order and
 * projection map that the provider reads.
 */
package com.amazon.providers.tv;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

abstract class TableSchema {
    private final String tableName;
    final String defaultOrder;
    final Map<String, String> projectionMap;
    
    TableSchema(@NonNull String tableName, @NonNull String defaultOrder, @NonNull Map<String, String> projectionMap) {
        this.tableName = tableName;
        this.defaultOrder = defaultOrder;
        this.projectionMap = projectionMap;
    }
    
    @NonNull
    abstract Uri buildUri(long rowId);
    
    /**
     * Writes packageName into the caller's ContentValues, replacing any package_name it held, then
     * inserts; SQLiteDatabase.insert returns -1 on failure, which becomes null instead of a row
     * URI.
     */
    @Nullable
    Uri insertRow(@Nullable String packageName, @NonNull SQLiteDatabase db, ContentValues values) {
        values.put("package_name", packageName);
        long rowId = db.insert(this.tableName, null, values);
        return rowId != -1L ? this.buildUri(rowId) : null;
    }
    
    abstract void createTable(@NonNull SQLiteDatabase db);
    
    abstract void upgradeTable(@NonNull SQLiteDatabase db, int oldVersion, int newVersion);
    
    abstract void applySelection(@NonNull Uri uri, @NonNull SelectionBuilder builder);
    
    /**
     * Sets the table name first, so applySelection and the callers can read it.
     */
    final void prepareQuery(@NonNull Uri uri, @NonNull SelectionBuilder builder) {
        builder.tableName = this.tableName;
        this.applySelection(uri, builder);
    }
}
