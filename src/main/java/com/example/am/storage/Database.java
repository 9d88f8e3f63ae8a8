/*
 * Wraps one SQLite database behind a process-wide singleton and a fluent query builder. Static
 * insert, select, update and delete reset the shared instance and set table and query type; data,
 * where and sort add to it, and execute copies every field into one array before running queryType
 * + "Async", either through Async with queryType + "AsyncResult" as the follow-up step or directly
 * on the caller's thread. Results return by reflection to a public method on the context that
 * built the query. DatabaseObject creates and drops the three tables user, userMap and message.
 */
package com.example.am.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.am.utility.Async;
import com.example.am.utility.Utility;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Database {
    public final static String name = "database";
    /**
     * Created lazily from the application context; close sets it back to null so the next get
     * opens the database again.
     */
    private static Database instance;
    private static Resources resources;
    /**
     * Builder state; every static builder returns this same instance, so starting a second query
     * before the first one's execute overwrites these fields.
     */
    public Object[] dataCustom;
    public HashMap<String, String> data;
    public String method;
    public String table;
    public String queryType;
    public String where;
    public String[] whereValues;
    public String sort;
    public String mode;
    /**
     * The caller's context from the latest queryCommon, not the application context; setResult
     * invokes callbacks on it.
     */
    private Context context;
    private SQLiteDatabase database;

    public Database(Context context) {
        // get always passes the application context here, so both the handle and resources come
        // from it.
        init(context);
        resources = context.getResources();
    }

    public static Database get(Context context) {
        if (instance == null) {
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    public void init(Context context) {
        DatabaseObject databaseObject = new DatabaseObject(context);
        // Falls back to a read-only handle when a writable one cannot be opened; write queries
        // then fail inside their try blocks and return null.
        try {
            database = databaseObject.getWritableDatabase();
        } catch (Exception e) {
            Utility.setException(e);
            database = databaseObject.getReadableDatabase();
        }
    }

    public static void close() {
        // Closing clears the singleton so a later get builds a fresh handle instead of reusing the
        // closed one.
        if (instance != null && instance.database != null) {
            instance.database.close();
        }
        instance = null;
    }

    public Object executeQuery() {
        // Index layout every worker reads: 0 table, 1 data, 2 where, 3 whereValues, 4 sort, 5
        // method, 6 dataCustom. Copying the fields here lets the next builder call reset the
        // singleton without touching a query already handed to Async.
        Object[] methodData = {
            table,
            data,
            where,
            whereValues,
            sort,
            method,
            dataCustom
        };
        // A null mode counts as async; the null return means the result only arrives through
        // setResult.
        if (mode == null ||mode.equals("async")) {
            new Async<>(this).execute(
                queryType + "Async",
                queryType + "AsyncResult",
                methodData
            );
            return null;
        }
        // Any other mode calls the worker on the calling thread and returns its value; setResult
        // is not called on this path, so method is ignored.
        try {
            return Database.this
                .getClass()
                .getMethod(queryType + "Async", new Class[] {Object[].class})
                .invoke(
                    this,
                    new Object[] {
                        methodData
                    }
                );

        } catch (Exception e) { Utility.setException(e); }

        return null;
    }

    public void setResult(Object[] methodData, Object result) {
        try {
            // Index 5 holds the callback name; null means the result is dropped.
            // printAllTablesResult is called directly because it is a Database method, not one on
            // the context.
            String method = (String) methodData[5];
            if (method != null) {
                Class[] methodClasess = new Class[] {Object.class, Object[].class};
                if (method.equals("printAllTablesResult")) {
                    printAllTablesResult(result, methodData);
                } else {
                    // The callback on context must be public with parameters (Object, Object[]):
                    // result first, then the same methodData, the reverse of Rest's order.
                    context
                        .getClass()
                        .getMethod(method, methodClasess)
                        .invoke(context, result, methodData);
                }
            }
        } catch (Exception e) { Utility.setException(e); }
    }

    /**
     * mode and dataCustom are left unchanged; execute sets both before each run.
     */
    public void reset() {
        table = null;
        queryType = null;
        data = null;
        where = null;
        whereValues = null;
        sort = null;
        method = null;
    }

    /**
     * The stored context is the caller's own, so callbacks reach that object even though the
     * instance was built from the application context.
     */
    public static Database queryCommon(Context context, String queryType, String table) {
        Database database = Database.get(context);
        database.reset();
        database.context = context;
        database.table = table;
        database.queryType = queryType;
        return database;
    }

    public static Database insert(Context context, String table) {
        return queryCommon(context, "insert", table);
    }

    public static Database select(Context context, String table) {
        return queryCommon(context,"select", table);
    }

    public static Database update(Context context, String table) {
        return queryCommon(context,"update", table);
    }

    public static Database delete(Context context, String table) {
        return queryCommon(context,"delete", table);
    }

    /**
     * Runs SQL directly on the handle, outside the builder and Async; whereValues bind to ?
     * placeholders and any result rows are discarded. reset still clears builder state left by an
     * unfinished query.
     */
    public static void queryRaw(Context context, String sql, String[] whereValues) {
        Database database = Database.get(context);
        database.reset();
        Cursor cursor = database.database.rawQuery(sql, whereValues);
        // The statement runs only when the cursor is read
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Drops and recreates all three tables through onUpgrade, deleting every row; onUpgrade does
     * not read the version numbers passed.
     */
    public static void clear(Context context) {
        Database database = Database.get(context);
        database.reset();
        new DatabaseObject(context).onUpgrade(database.database, 1, 1);
    }

    /**
     * Each chaining method returns the singleton through get, which is this same instance once it
     * exists.
     */
    public Database data(HashMap<String, String> data) {
        this.data = data;
        return Database.get(this.context);
    }

    public Database where(String sql, String[] whereValues) {
        where = sql;
        this.whereValues = whereValues;
        return Database.get(this.context);
    }

    public Database sort(String sort) {
        this.sort = sort;
        return Database.get(this.context);
    }

    public Object execute(String method, Object[] dataCustom, String mode) {
        this.mode = mode;
        this.method = method;
        this.dataCustom = dataCustom;
        return this.executeQuery();
    }

    /*-- query -- */
    public Long insertAsync(final Object[] methodData) {
        // Every value goes in as a string and SQLite column affinity converts it, so "1" put into
        // active is stored as the integer 1. The row id is -1 when SQLite rejects the row, and
        // null if an exception is caught, such as for a null data map.
        Long result = null;
        try {
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, String> key : ((HashMap<String, String>) methodData[1]).entrySet() ) {
                cv.put(key.getKey(), key.getValue());
            }
            result = database.insert((String) methodData[0], null, cv);

        } catch (Exception e) { Utility.setException(e); }

        return result;
    }

    public void insertAsyncResult(final Object[] methodData, Object result) {
        setResult(methodData, result);
    }

    /**
     * Never returns null: no match or a caught exception yields an empty map.
     */
    public LinkedHashMap<Integer, LinkedHashMap> selectAsync(final Object[] methodData) {
        String[] columns = null;
        HashMap<String, String> data;
        LinkedHashMap<Integer, LinkedHashMap> result = new LinkedHashMap<>();

        try {
            data = (HashMap<String, String>) methodData[1];
            if (data != null) {
                // For example {"0": "login", "1": "name"} gives columns [login, name]; a key of 2
                // in a two-entry map throws, is caught, and the select returns an empty result. A
                // null map selects all columns.
                columns = new String[data.size()];
                // keys of the column map are the column positions
                for (Map.Entry<String, String> key : data.entrySet() )
                {
                    columns[Integer.parseInt(key.getKey())] = key.getValue();
                }
            }
            // Grouping and having are unused; methodData[4] is the ORDER BY clause.
            Cursor cursor = this.database
                .query(
                    (String) methodData[0],
                    columns,
                    (String) methodData[2],
                    (String[]) methodData[3],
                    null,
                    null,
                    (String) methodData[4]
                );
            if (cursor.moveToFirst()) {
                do {
                    LinkedHashMap<String, String> row = new LinkedHashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    // Rows are keyed by cursor position, 0 for the first, and each maps column
                    // name to its value read as a string.
                    result.put(cursor.getPosition(), row);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) { Utility.setException(e); }

        return result;
    }

    public void selectAsyncResult(final Object[] methodData, Object result) {
        setResult(methodData, result);
    }

    /**
     * Returns the number of rows changed, or null if an exception is caught; a null where clause
     * updates every row.
     */
    public Integer updateAsync(final Object[] methodData) {
        Integer result = null;
        try {
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, String> key : ((HashMap<String, String>) methodData[1]).entrySet() ) {
                cv.put(key.getKey(), key.getValue());
            }
            result = database.update((String) methodData[0], cv, (String) methodData[2], (String[]) methodData[3]);

        } catch (Exception e) { Utility.setException(e); }

        return result;
    }

    public void updateAsyncResult(final Object[] methodData, Object result) {
        setResult(methodData, result);
    }

    /**
     * A null where clause deletes every row of the table; the deleted row count is returned, or
     * null on an exception.
     */
    public Integer deleteAsync(final Object[] methodData) {
        Integer result = null;
        try {
            result = database
                .delete((String) methodData[0], (String) methodData[2], (String[]) methodData[3]);

        } catch (Exception e) { Utility.setException(e); }
        return result;
    }

    public void deleteAsyncResult(final Object[] methodData, Object result) {
        setResult(methodData, result);
    }

    /*-- Static -- */
    public static class DatabaseObject extends SQLiteOpenHelper {
        private static Resources resources;
        /**
         * Passed to SQLiteOpenHelper; raising it triggers onUpgrade, which drops all stored data.
         */
        private static final int version = 1;
        /**
         * LinkedHashMap keeps declaration order, which becomes the column order of CREATE TABLE.
         */
        private final LinkedHashMap<String, String> shemaUser = new LinkedHashMap<String, String>()
        {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("login", "TEXT NOT NULL DEFAULT \"\"");
            put("password", "TEXT NOT NULL DEFAULT \"\"");
            put("email", "TEXT NOT NULL DEFAULT \"\"");
            put("token", "TEXT NOT NULL DEFAULT \"\"");
            put("active", "INTEGER NOT NULL DEFAULT 0");
            put("block", "INTEGER NOT NULL DEFAULT 0");
            put("name", "TEXT NOT NULL DEFAULT \"\"");
            put("created", "INTEGER NOT NULL DEFAULT 0");
            put("online", "INTEGER NOT NULL DEFAULT 0");
            put("date_birth", "INTEGER NOT NULL DEFAULT 0");
            put("city", "TEXT NOT NULL DEFAULT \"\"");
            put("gender", "TEXT NOT NULL DEFAULT \"\"");
            put("black_list", "BLOB NOT NULL DEFAULT \"\"");
            put("data", "BLOB NOT NULL DEFAULT \"\"");
        }};

        private final LinkedHashMap<String, String> shemaUserMap = new LinkedHashMap<String, String>()
        {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("login", "TEXT NOT NULL DEFAULT \"\"");
            put("type", "TEXT NOT NULL DEFAULT \"\"");
        }};

        private final LinkedHashMap<String, String> shemaMessage = new LinkedHashMap<String, String>()
        {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("id", "INTEGER NOT NULL DEFAULT 0");
            put("sender", "INTEGER NOT NULL DEFAULT 0");
            put("recipient", "INTEGER NOT NULL DEFAULT 0");
            put("recipients", "BLOB NOT NULL DEFAULT \"\"");
            put("created", "INTEGER NOT NULL DEFAULT 0");
            put("read", "INTEGER NOT NULL DEFAULT 0");
            put("notice", "INTEGER NOT NULL DEFAULT 0");
            put("type", "TEXT NOT NULL DEFAULT \"text\"");
            put("length", "INTEGER NOT NULL DEFAULT 0");
            put("content", "TEXT NOT NULL DEFAULT \"\"");
            put("data", "BLOB NOT NULL DEFAULT \"\"");
        }};

        public DatabaseObject(Context context) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS user ("+ getShemaString(this.shemaUser) + ")");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMap ("+ getShemaString(this.shemaUserMap) + ")");
                database.execSQL("CREATE TABLE IF NOT EXISTS message ("+ getShemaString(this.shemaMessage) + ")");

            } catch (Exception e) { Utility.setException(e); }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS user");
            database.execSQL("DROP TABLE IF EXISTS userMap");
            database.execSQL("DROP TABLE IF EXISTS message");

            onCreate(database);
        }

        /**
         * Each field adds "name type, " and the trailing comma and space are cut. For shemaUserMap
         * the result is _id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT NOT NULL DEFAULT "",
         * type TEXT NOT NULL DEFAULT "". An empty map would throw on the cut.
         */
        public StringBuilder getShemaString(LinkedHashMap<String, String> shema) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> field : shema.entrySet()) {
                query
                    .append(field.getKey())
                    .append(" ")
                    .append(field.getValue())
                    .append(", ");
            }

            return new StringBuilder(query.substring(0, query.length() - 2));
        }

    }

    /* -- Utils -- */
    public static void printAllTables(Context context) {
        // Three separate async selects on the shared instance; each execute copies its own fields
        // first, so the next select does not disturb the one before. The null mode makes them
        // async and results come back through setResult.
        Database
            .select(context, "user")
            .execute(
                "printAllTablesResult",
                null,
                null
            );

        Database
            .select(context, "userMap")
            .execute(
                "printAllTablesResult",
                null,
                null
            );

        Database
            .select(context, "message")
            .execute(
                "printAllTablesResult",
                null,
                null
            );

    }

    /**
     * Logs each column of each row as name: value under one tag, without the table name, so rows
     * from the three tables are told apart only by their columns.
     */
    public void printAllTablesResult(Object result, final Object[] methodData) {
        for (Map.Entry<Integer, LinkedHashMap<String, String>> rows : ((LinkedHashMap<Integer, LinkedHashMap<String, String>>) result).entrySet()) {
            for (Map.Entry<String, String> row : rows.getValue().entrySet()) {
                Utility.d(row.getKey() + ": " + row.getValue(), "Database shema");
            }
        }
    }

}
