/*
 * Opens SQLite databases by name at schema version 1, creating the single password table on first
 * open and rebuilding it empty on any version change.
 */
package mm.mobile.passkeeper.dataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so each construction overwrites it; it holds the name given to the most recently
     * built helper.
     */
    private static String databaseName;

    // Helper string to drop a table.
    private static final String dropTableSql = "DROP TABLE IF EXISTS myPasswordsTable";

    DatabaseHelper(Context context, String name) {
        // SQLiteOpenHelper creates or upgrades the database on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        super(context, name, null, 1);
        DatabaseHelper.databaseName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates _id plus 25 more columns in a fixed order.
        db.execSQL("CREATE TABLE myPasswordsTable (_id INTEGER PRIMARY KEY,_YUIlJRwlqA23tMy6 TEXT,_MYYi2GGIPHSL36Jz FLOAT(64),_LvduWPBedpIVaM56 FLOAT(64),_8bBwahbDQ0FrPn24 BOOLEAN,_jxcNlBFNLxzUQKAN TEXT,_8nQxGYjXuecLgyr8 TEXT,_7GzzsqYb5zWqWSF2 TEXT,_O5QTPcv8hgStEA7k TEXT,_u2VSjflOyM3kU076 TEXT,_8s071ekMO3FnpzrJ TEXT,_Ivn9Yr8LR5D9FbGU TEXT,_uSIi9VXS1m3jvSZf TEXT,_iVy81yBjaL2PBu8Y TEXT,_kaUw3b7JThYIyLxP TEXT,_cPIY7pojeevgSdif TEXT,_lihyVYvVnjrp5uhU TEXT,_mhmoCwoocAHGFGvq TEXT,_2jb0OX9Wfa7nqSNJ TEXT,_yujF9HbAV573Sfde TEXT,_rbKLUh7RGHa9IDL1 TEXT,_xtmyIgcBrtPvhg0j TEXT,_puiZ9zFeoSxve6N3 INTEGER,_yGVWapyMqn8IIxdF TEXT,_NNDqWHzCvstUxGdb TEXT,_W2Rc40qB7vIQc9GD TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored row: the table is dropped and recreated empty, with no
        // migration.
        db.execSQL(dropTableSql);
        onCreate(db);
    }

}
