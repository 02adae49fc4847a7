/*
 * Represents stored files and folders as immutable rows of one SQLite table, with the nested
 * Manager as the single way in. Manager creates the table with a Downloads folder (id 1) and moves
 * finished downloads into files/ffiles/<id>, so every entry's path follows from its row id.
 * getParent and ls go through the static Manager instance, so Manager.getInstance must have run in
 * the process before they are called.
 */
package com.zalnorio.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A file or folder kept by the app. Files are stored under a path that ends in their id.
 */
public class FFile implements Serializable {

    private final int id;
    private final String name;
    private final String mime;
    private final FFileType type;
    private final int parentId;
    private final String fullPath;

    private FFile(int id, String name, String mime, FFileType type, int parentId, String fullPath) {
        this.id = id;
        this.name = name;
        this.mime = mime;
        this.type = type;
        this.parentId = parentId;
        this.fullPath = fullPath;
    }

    public String getName() {
        return name;
    }

    public String getMime() {
        return mime;
    }

    public FFileType getType() {
        return type;
    }

    public String getFullPath() {
        return fullPath;
    }

    public FFile getParent() {
        // A parentId with no row, such as the Downloads folder's parent 0, gives null.
        return Manager.instance.findFileById(parentId);
    }

    /**
     * The entries of this folder; false, false lists every one.
     */
    public ArrayList<FFile> ls(boolean foldersOnly, boolean filesOnly) {
        ArrayList<FFile> entries = new ArrayList<FFile>();
        for (FFile f : Manager.instance.query("parent = ?", id)) {
            boolean folder = f.type == FFileType.FOLDER;
            // Keeps f unless foldersOnly drops a file or filesOnly drops a folder; with both true
            // nothing is kept.
            if (!(foldersOnly && !folder) && !(filesOnly && folder)) {
                entries.add(f);
            }
        }
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the row id alone, so two objects read at different times for the same row
        // are equal.
        return o instanceof FFile && ((FFile) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Keeps the files in SQLite: id, name, MIME type, kind and parent folder. Downloads go into
     * the folder made with the database.
     */
    public static class Manager extends SQLiteOpenHelper {

        private static final int DOWNLOADS_FOLDER = 1;
        private static Manager instance;
        private final Context context;

        private Manager(Context context) {
            super(context, "ffiles.db", null, 1);
            this.context = context;
        }

        public static synchronized Manager getInstance(Context context) {
            Context app = context.getApplicationContext();
            // A new helper is built when none exists or when the stored one belongs to a different
            // application context; otherwise every caller shares one.
            if (instance == null || instance.context != app) {
                instance = new Manager(app);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY, name TEXT, mime TEXT, type INTEGER, parent INTEGER)");
            // The Downloads folder is given id 1 to match DOWNLOADS_FOLDER, and parent 0, which no
            // row has.
            db.execSQL("INSERT INTO files (id, name, type, parent) VALUES (?, ?, ?, ?)",
                    new Object[]{DOWNLOADS_FOLDER, "Downloads", FFileType.FOLDER.value(), 0});
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public FFile findFileById(int id) {
            ArrayList<FFile> found = query("id = ?", id);
            return found.isEmpty() ? null : found.get(0);
        }

        /**
         * Moves the finished file into the store, under the Downloads folder.
         */
        public FFile add(File source, String name, String mime) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("mime", mime);
            // The kind is stored as the enum ordinal, and query maps it back with values(), so
            // reordering FFileType changes the meaning of every stored kind.
            values.put("type", FFileType.getFileType(mime).value());
            values.put("parent", DOWNLOADS_FOLDER);
            // The new row id names the stored file, e.g. id 2 is moved to files/ffiles/2.
            int id = (int) getWritableDatabase().insert("files", null, values);
            File dest = path(id);
            dest.getParentFile().mkdirs();
            source.renameTo(dest);
            // Reads the row back so the returned object carries its id and derived path.
            return findFileById(id);
        }

        private File path(int id) {
            return new File(context.getFilesDir(), "ffiles/" + id);
        }

        private ArrayList<FFile> query(String where, int arg) {
            ArrayList<FFile> files = new ArrayList<FFile>();
            // where is pasted into the SQL, so callers pass fixed clauses with one ? placeholder,
            // and the number goes in as a bound string argument.
            Cursor c = getReadableDatabase().rawQuery("SELECT id, name, mime, type, parent FROM files WHERE " + where,
                    new String[]{String.valueOf(arg)});
            while (c.moveToNext()) {
                int id = c.getInt(0);
                // Each row's path is rebuilt from its id, so folder rows get one too.
                files.add(new FFile(id, c.getString(1), c.getString(2), FFileType.values()[c.getInt(3)], c.getInt(4),
                        path(id).getPath()));
            }
            c.close();
            return files;
        }
    }
}
