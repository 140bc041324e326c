/*
 * Keeps two folder trees in SQLite, each made of a folder table (Id, Name, Parent) and a file
 * table (Name, Parent, FileAddress), where Parent points to a folder Id. onCreate builds both
 * pairs and seeds each folder table with a Root row of Id 0. Methods without a table argument work
 * on FolderTable and FileTable, and the overloads taking table names do the same work on any given
 * pair. Reads of a folder's files check each stored address against the file system through
 * fileExist and delete rows whose file is gone. Deleting a folder removes its whole subtree and
 * the files recorded under it.
 */
package com.brarovex.ezqpresenter2.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.teltetix.utils.Utils;
import com.brarovex.ezqpresenter2.customclass.FileCls;
import com.brarovex.ezqpresenter2.customclass.FolderCls;

import java.io.File;
import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
    public static final String DbName = "QPresenter.db";

    /**
     * The Doc tables have the same schemas as the first pair, so every table-name overload works
     * with either pair.
     */
    public static final String FolderTable = "QPresenterFolderTable";
    public static final String FileTable = "QPresenterFileTable";
    public static final String DocFolderTable = "QPresenterDocFolderTable";
    public static final String DocFileTable = "QPresenterDocFileTable";

    public static final String Key_FolderId = "Id";
    public static final String Key_FolderName = "Name";
    public static final String Key_Parent = "Parent";

    /**
     * Same column name as Key_FolderName, so folder and file tables both store their label in
     * "Name".
     */
    public static final String Key_FileName = "Name";
    public static final String Key_FileAddress = "FileAddress";

    /**
     * Held only so fileExist can resolve stored URIs to file paths.
     */
    private Activity activity;

    public DbHelper(Activity activity, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(activity, name, factory, version);
        this.activity = activity;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because Id is an integer PRIMARY KEY, SQLite assigns it when an insert leaves it out.
        // Root takes Id 0 here, so the first added folder gets 1 and later ones get one more than
        // the current largest Id.
        String createFolderTableCommand = "create table " + FolderTable + "(" + Key_FolderId + " integer PRIMARY KEY ," + Key_FolderName + " VARCHAR ," + Key_Parent + " integer)";
        db.execSQL(createFolderTableCommand);
        ContentValues values = new ContentValues();
        values.put(Key_FolderId, 0);
        values.put(Key_FolderName, "Root");
        db.insert(FolderTable, null, values);

        // A file row has no key of its own and is found by its Name, Parent and FileAddress values
        // together.
        String createFileTableCommand = "create table " + FileTable + "(" + Key_FileName + " VARCHAR ," + Key_Parent + " integer ," + Key_FileAddress + " VARCHAR ," + "FOREIGN KEY(" + Key_Parent + ") REFERENCES " + FolderTable + "(" + Key_FolderId + ")" + ")";
        db.execSQL(createFileTableCommand);

        // The second pair reuses the command variables and gets its own Root row with Id 0.
        createFolderTableCommand = "create table " + DocFolderTable + "(" + Key_FolderId + " integer PRIMARY KEY ," + Key_FolderName + " VARCHAR ," + Key_Parent + " integer)";
        db.execSQL(createFolderTableCommand);
        values = new ContentValues();
        values.put(Key_FolderId, 0);
        values.put(Key_FolderName, "Root");
        db.insert(DocFolderTable, null, values);

        createFileTableCommand = "create table " + DocFileTable + "(" + Key_FileName + " VARCHAR ," + Key_Parent + " integer ," + Key_FileAddress + " VARCHAR ," + "FOREIGN KEY(" + Key_Parent + ") REFERENCES " + DocFolderTable + "(" + Key_FolderId + ")" + ")";
        db.execSQL(createFileTableCommand);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * count(*) always yields one row, so the result is true only when FolderTable has no rows at
     * all. Closes the database before returning.
     */
    public boolean isEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isEmpty = true;
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + FolderTable, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getInt(0) == 0)
                isEmpty = true;
            else
                isEmpty = false;
        }

        cursor.close();
        db.close();
        return isEmpty;
    }

    /**
     * Same check as isEmpty() but for whichever table is named.
     */
    public boolean isEmpty(String TableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean isEmpty = true;
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TableName, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getInt(0) == 0)
                isEmpty = true;
            else
                isEmpty = false;
        }

        cursor.close();
        db.close();
        return isEmpty;
    }

    private boolean checkFolderExist(String TableName, String FolderName, int Parent) {
        return false;
    }

    /**
     * True when a row has exactly this parent, name and address. Name and address are bound as
     * arguments, while Parent is written into the SQL text.
     */
    private boolean checkFileExist(String TableName, String FileName, int Parent, String LinkAddress) {
        boolean Exist = false;

        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TableName + " WHERE " + Key_Parent + "=" + Parent + " AND " + Key_FileName + "=? AND " + Key_FileAddress + "=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(FileName), String.valueOf(LinkAddress)});

        if (cursor.moveToFirst()) {
            cursor.close();
            Exist = true;
        } else {
            cursor.close();
            Exist = false;
        }
        return Exist;

    }

    /**
     * Adds a folder under Parent and lets SQLite pick the new Id. The connection is closed after
     * the insert.
     */
    public void addFolder(String FolderName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (!checkFolderExist(FolderTable, FolderName, Parent)) {
            values.put(Key_FolderName, FolderName); // Folder Name
            values.put(Key_Parent, Parent);//Parent Folder

            // Inserting Row
            db.insert(FolderTable, null, values);
            db.close(); // Closing database connection
        }
    }

    public void addFolder(String TableName, String FolderName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (!checkFolderExist(TableName, FolderName, Parent)) {
            values.put(Key_FolderName, FolderName); // Folder Name
            values.put(Key_Parent, Parent);//Parent Folder

            // Inserting Row
            db.insert(TableName, null, values);
            db.close(); // Closing database connection
        }
    }

    /**
     * Skips the insert when an identical name, parent and address row exists. Adding the same file
     * twice to a folder therefore keeps one row, but the same name with a different address adds a
     * second row.
     */
    public void AddFile(String FileName, Integer Parent, String Address) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (!checkFileExist(FileTable, FileName, Parent, Address)) {
            values.put(Key_FileName, FileName); // File Name
            values.put(Key_Parent, Parent);
            values.put(Key_FileAddress, Address);
            // Inserting Row
            db.insert(FileTable, null, values);
            db.close(); // Closing database connection
        }
    }

    public void AddFile(String TableName, String FileName, Integer Parent, String Address) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (!checkFileExist(TableName, FileName, Parent, Address)) {
            values.put(Key_FileName, FileName); // File Name
            values.put(Key_Parent, Parent);
            values.put(Key_FileAddress, Address);
            // Inserting Row
            db.insert(TableName, null, values);
            db.close(); // Closing database connection
        }
    }

    /**
     * The Id must exist. On an empty cursor moveToFirst returns false and the following getInt
     * throws.
     */
    public FolderCls getFolder(Integer Id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + FolderTable + " WHERE " + Key_FolderId + "=" + Id;

        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                .getColumnIndex(Key_Parent)));
        cursor.close();
        return Foldercls;
    }

    public FolderCls getFolder(String TableName, Integer Id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TableName + " WHERE " + Key_FolderId + "=" + Id;

        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                .getColumnIndex(Key_Parent)));
        cursor.close();
        return Foldercls;
    }

    /**
     * Returns every row of FolderTable in storage order, with no filtering or sorting.
     */
    public ArrayList<FolderCls> getAllFolders(Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Select All Query
        String selectQuery = "SELECT * FROM " + FolderTable;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FolderCls> folderList = new ArrayList<FolderCls>();

        while (cursor.moveToNext()) {
            FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                    .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                    .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)));
            folderList.add(Foldercls);
        }
        cursor.close();
        return folderList;
    }

    public ArrayList<FolderCls> getAllFolders(String TableName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TableName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FolderCls> folderList = new ArrayList<FolderCls>();

        while (cursor.moveToNext()) {
            FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                    .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                    .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)));
            folderList.add(Foldercls);
        }
        cursor.close();
        return folderList;
    }

    /**
     * Returns rows from the whole file table whose address still resolves to an existing file.
     * Unlike getChildFiles, rows for missing files stay in the table.
     */
    public ArrayList<FileCls> getAllFiles(Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Select All Query
        String selectQuery = "SELECT * FROM " + FileTable;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FileCls> fileList = new ArrayList<FileCls>();

        while (cursor.moveToNext()) {
            FileCls Filecls = new FileCls(cursor.getString(cursor
                    .getColumnIndex(Key_FileName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)), cursor.getString(cursor
                    .getColumnIndex(Key_FileAddress)));
            if (fileExist(Filecls.LinkAddress))
                fileList.add(Filecls);
        }
        cursor.close();
        return fileList;
    }

    public ArrayList<FileCls> getAllFiles(String TableName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TableName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FileCls> fileList = new ArrayList<FileCls>();

        while (cursor.moveToNext()) {
            FileCls Filecls = new FileCls(cursor.getString(cursor
                    .getColumnIndex(Key_FileName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)), cursor.getString(cursor
                    .getColumnIndex(Key_FileAddress)));
            if (fileExist(Filecls.LinkAddress))
                fileList.add(Filecls);
        }
        cursor.close();
        return fileList;
    }

    /**
     * Lists the direct subfolders of Parent, sorted by name. DeleteAllChild relies on it to walk
     * the tree one level at a time.
     */
    public ArrayList<FolderCls> getChildFolders(Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + FolderTable + " WHERE " + Key_Parent + "=" + Parent + " ORDER BY " + Key_FolderName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FolderCls> folderList = new ArrayList<FolderCls>();

        while (cursor.moveToNext()) {
            FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                    .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                    .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)));
            folderList.add(Foldercls);
        }
        cursor.close();
        return folderList;
    }

    public ArrayList<FolderCls> getChildFolders(String TableName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TableName + " WHERE " + Key_Parent + "=" + Parent + " ORDER BY " + Key_FolderName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FolderCls> folderList = new ArrayList<FolderCls>();

        while (cursor.moveToNext()) {
            FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                    .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                    .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)));
            folderList.add(Foldercls);
        }
        cursor.close();
        return folderList;
    }

    public ArrayList<FolderCls> getChildFoldersNotEqualto(String TableName, Integer Parent, String notEqualId) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Lists the folders under Parent, leaving out those whose Id is in notEqualId, a list such
        // as "(3,7)", sorted by name.
        Cursor cursor = db.query(TableName, null,
                Key_Parent + "=" + Parent + " AND " + Key_FolderId + " NOT IN " + notEqualId, null, null, null, Key_FolderName);

        ArrayList<FolderCls> folderList = new ArrayList<FolderCls>();

        while (cursor.moveToNext()) {
            FolderCls Foldercls = new FolderCls(cursor.getInt(cursor
                    .getColumnIndex(Key_FolderId)), cursor.getString(cursor
                    .getColumnIndex(Key_FolderName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)));
            folderList.add(Foldercls);
        }
        cursor.close();
        return folderList;
    }

    /**
     * Lists the files under Parent, sorted by name.
     */
    public ArrayList<FileCls> getChildFiles(Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + FileTable + " WHERE " + Key_Parent + "=" + Parent + " ORDER BY " + Key_FileName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FileCls> fileList = new ArrayList<FileCls>();

        while (cursor.moveToNext()) {
            FileCls Filecls = new FileCls(cursor.getString(cursor
                    .getColumnIndex(Key_FileName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)), cursor.getString(cursor
                    .getColumnIndex(Key_FileAddress)));
            // Entries whose file is gone are removed from the table
            if (fileExist(Filecls.LinkAddress))
                fileList.add(Filecls);
            else
                DeleteFile(FileTable, Filecls.Name, Filecls.Parent, Filecls.LinkAddress);
        }
        cursor.close();
        return fileList;
    }

    /**
     * Same as getChildFiles(Integer) on the named table, and missing files are deleted from that
     * same table.
     */
    public ArrayList<FileCls> getChildFiles(String TableName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TableName + " WHERE " + Key_Parent + "=" + Parent + " ORDER BY " + Key_FileName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<FileCls> fileList = new ArrayList<FileCls>();

        while (cursor.moveToNext()) {
            FileCls Filecls = new FileCls(cursor.getString(cursor
                    .getColumnIndex(Key_FileName)), cursor.getInt(cursor
                    .getColumnIndex(Key_Parent)), cursor.getString(cursor
                    .getColumnIndex(Key_FileAddress)));
            if (fileExist(Filecls.LinkAddress))
                fileList.add(Filecls);
            else
                DeleteFile(TableName, Filecls.Name, Filecls.Parent, Filecls.LinkAddress);
        }
        cursor.close();
        return fileList;
    }

    /**
     * Matches on name and parent only, so every file row with OldName in that folder is renamed,
     * whatever its address. Returns the number of rows changed, 0 when nothing matched.
     */
    public int RenameFile(String NewName, String OldName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_FileName, NewName);
        return db.update(FileTable, values, Key_FileName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(OldName), String.valueOf(Parent)});
    }

    public int RenameFile(String TableName, String NewName, String OldName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_FileName, NewName);
        return db.update(TableName, values, Key_FileName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(OldName), String.valueOf(Parent)});
    }

    /**
     * Moves every row named Name from OldParent to NewParent and returns how many rows moved.
     */
    public int MoveFile(String Name, Integer NewParent, Integer OldParent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_Parent, NewParent);
        return db.update(FileTable, values, Key_FileName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(Name), String.valueOf(OldParent)});
    }

    public int MoveFile(String TableName, String Name, Integer NewParent, Integer OldParent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_Parent, NewParent);
        return db.update(TableName, values, Key_FileName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(Name), String.valueOf(OldParent)});
    }

    /**
     * Deletes the rows matching all three values and returns how many were removed. getChildFiles
     * uses it to drop entries whose file is missing.
     */
    public int DeleteFile(String fileTableName, String Name, Integer Parent, String LinkAddress) {

        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(fileTableName, Key_FileName + " = ? AND " + Key_Parent + " = ? AND " + Key_FileAddress + "=?", new String[]{String.valueOf(Name), String.valueOf(Parent), String.valueOf(LinkAddress)});
    }

    /**
     * Renames by name within a parent, so same-named sibling folders are all renamed. Closes the
     * database afterwards.
     */
    public void RenameFolder(String TableName, String NewName, String OldName, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_FolderName, NewName);
        db.update(TableName, values, Key_FolderName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(OldName), String.valueOf(Parent)});
        db.close();
    }

    /**
     * Id is written as a quoted literal. SQLite applies the column's integer affinity when
     * comparing, so '5' still matches Id 5.
     */
    public void RenameFolder(String NewName, Integer Id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_FolderName, NewName);
        db.update(FolderTable, values, Key_FolderId + " = '" + Id + "'", null);
        db.close();
    }

    public void RenameFolder(String TableName, String NewName, Integer Id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_FolderName, NewName);
        db.update(TableName, values, Key_FolderId + " = '" + Id + "'", null);
        db.close();
    }

    /**
     * The row must match Id, name and old parent together. If any of the three differs, nothing
     * moves.
     */
    public void MoveFolder(int Id, String Name, Integer NewParent, Integer OldParent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_Parent, NewParent);
        db.update(FolderTable, values, Key_FolderId + " = '" + Id + "' AND " + Key_FolderName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(Name), String.valueOf(OldParent)});
    }

    public void MoveFolder(String TableName, int Id, String Name, Integer NewParent, Integer OldParent) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Key_Parent, NewParent);
        db.update(TableName, values, Key_FolderId + " = '" + Id + "' AND " + Key_FolderName + " = ? AND " + Key_Parent + " = ?", new String[]{String.valueOf(Name), String.valueOf(OldParent)});
    }

    /**
     * Deleting the folder row first is fine, because DeleteAllChild finds descendants by their
     * Parent value, not through the parent row.
     */
    public void DeleteFolder(Integer Id, String Name, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(FolderTable, Key_FolderId + "=" + Id, null);
        DeleteAllChild(Id);
    }

    /**
     * Works depth-first, deleting each child's row before recursing into it, and deletes this
     * folder's files last. For example, if folder 3 holds 5 and 5 holds 8, it deletes row 5, then
     * row 8, then the files of 8, then those of 5, then those of 3.
     */
    public void DeleteAllChild(Integer Id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<FolderCls> ChildFolderList = getChildFolders(Id);
        if (!ChildFolderList.isEmpty()) {

            for (FolderCls Foldercls : ChildFolderList) {
                db.delete(FolderTable, Key_FolderId + "=" + Foldercls.Id, null);
                DeleteAllChild(Foldercls.Id);
            }
        }
        db.delete(FileTable, Key_Parent + " = " + Id, null);
    }

    /**
     * Same recursive delete on a chosen folder and file table pair.
     */
    public void DeleteFolder(String FolderTableName, String FileTableName, Integer Id, String Name, Integer Parent) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(FolderTableName, Key_FolderId + "=" + Id, null);
        DeleteAllChild(FolderTableName, FileTableName, Id);
    }

    public void DeleteAllChild(String FolderTableName, String FileTableName, Integer Id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<FolderCls> ChildFolderList = getChildFolders(FolderTableName, Id);
        if (!ChildFolderList.isEmpty()) {

            for (FolderCls Foldercls : ChildFolderList) {
                db.delete(FolderTableName, Key_FolderId + "=" + Foldercls.Id, null);
                DeleteAllChild(FolderTableName, FileTableName, Foldercls.Id);
            }
        }
        db.delete(FileTableName, Key_Parent + " = " + Id, null);
    }

    /**
     * Counts rows in the given table whose Parent equals FolderId. For a file table that is the
     * number of recorded files in the folder, including any whose file no longer exists.
     */
    public int getChildFileCount(String FolderTableName, int FolderId) {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), FolderTableName, Key_Parent + "=" + FolderId);
    }

    /**
     * The table must be a file table, because FileAddress is read. It returns the address of the
     * alphabetically first file, and the folder must hold at least one row or reading the empty
     * cursor throws.
     */
    public String getFirstFilePath(String FolderTableName, int FolderId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + FolderTableName + " WHERE " + Key_Parent + "=" + FolderId + " ORDER BY " + Key_FileName + " LIMIT 1";

        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        String filePath = cursor.getString(cursor.getColumnIndex(Key_FileAddress));

        cursor.close();

        return filePath;
    }

    /**
     * Stored addresses are URI strings. Each is resolved to a file path through Utils with the
     * activity as context, and the result is true when that path exists on the file system.
     */
    private boolean fileExist(String uriString) {
        Uri uri = Uri.parse(uriString);
        String filePath = Utils.getRealPathFromURI(activity, uri);
        File file = new File(filePath);
        return file.exists();
    }
}
