/*
 * Keeps an SQLite store of finished recordings, their pauses, and metadata for cache fragments.
 * Record rows are looked up by file name only, never by full path, and pause rows link to them
 * through file_id holding the record's _id. Cache fragment rows stand apart from records and are
 * read back in stop_time order. The constructor opens the writable database at once, so onCreate
 * or onUpgrade runs during construction and every method then works on that one handle.
 */
package nortabex.lifecap.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import nortabex.lifecap.Lifecap;
import nortabex.lifecap.cache.model.CacheFragment;
import nortabex.lifecap.cache.model.Pause;
import nortabex.lifecap.service.bitrate.BitrateCalculator;
import nortabex.lifecap.ui.settings.QualityPreference;

import java.io.File;
import java.util.ArrayList;

public class RecordDatabase extends SQLiteOpenHelper {

    /**
     * Opened in the constructor and kept for the helper's lifetime; all queries go through it.
     */
    private SQLiteDatabase database;

    public RecordDatabase(Context context) {
        // Version 8: fresh installs get the full schema from onCreate, and onUpgrade only acts
        // when crossing from below 7.
        super(context, "records_labels.db", null, 8);

        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Any failure is logged and swallowed, so opening the database still succeeds even if a
        // table was not created.
        try{
            db.execSQL("CREATE TABLE record (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "file_name TEXT," +
                    "start_time INTEGER," +
                    "sample_rate INTEGER" +
                    " )");

            db.execSQL("CREATE TABLE pause (" +
                    "file_id INTEGER," +
                    "start_time INTEGER," +
                    "length_time INTEGER" +
                    " )");

            db.execSQL("CREATE TABLE cache_fragment (" +
                            "stop_time INTEGER," +
                            "byte_length INTEGER," +
                            "type INTEGER," +
                            "offset INTEGER," +
                            "sample_rate INTEGER," +
                            "proceed INTEGER" +
                            " )");

        } catch (Exception e) {
            Lifecap.logError(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrades from before 7 discard all fragment rows before adding the new columns, then
        // reset the stored cache position and delete the cache file so the cached data matches the
        // now-empty table. An upgrade from 7 to 8 changes nothing.
        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("DELETE FROM cache_fragment");
            db.execSQL("ALTER TABLE cache_fragment ADD COLUMN type INTEGER");
            db.execSQL("ALTER TABLE cache_fragment ADD COLUMN offset INTEGER");
            db.execSQL("ALTER TABLE cache_fragment ADD COLUMN sample_rate INTEGER");
            db.execSQL("ALTER TABLE cache_fragment ADD COLUMN proceed INTEGER");

            Lifecap.getPreferences().setCachePosition(0L);

            String path = Lifecap.getCacheFilePath();

            if (path != null) {
                File file = new File(path);
                file.delete();
            }
        }
    }

    /**
     * Only the file name is stored, and the sample rate comes from the current preferences at save
     * time, not from the recording itself. Each pause row takes the new record's row id returned
     * by insert.
     */
    public void saveRecord(File path, Long startTime, ArrayList<Pause> pauses){
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("file_name", path.getName());
        values.put("sample_rate", Lifecap.getPreferences().getSampleRate());
        Long id = database.insert("record", null, values);

        if(pauses != null && pauses.size() > 0){

            for (Pause pause : pauses){
                ContentValues pauseValues = new ContentValues();
                pauseValues.put("file_id", id);
                pauseValues.put("start_time", pause.getStartTime());
                pauseValues.put("length_time", pause.getLength());
                database.insert("pause", null, pauseValues);
            }
        }
    }

    /**
     * Only fragments not yet marked persisted are inserted; byte length and offset go through the
     * calculator, so a fragment partly overwritten after the cache wrapped is stored trimmed.
     */
    public void saveFragments(ArrayList<CacheFragment> fragments, BitrateCalculator bitrateCalculator){

        if(fragments != null && fragments.size() > 0){

            for (int i = 0; i < fragments.size(); i++){

                CacheFragment fragment = fragments.get(i);

                if(!fragment.isPersisted()){

                    ContentValues values = new ContentValues();
                    values.put("stop_time", fragment.getStopTime());
                    values.put("byte_length", fragment.getByteLength(bitrateCalculator));
                    values.put("type", fragment.getType());
                    values.put("offset", fragment.getOffset(bitrateCalculator));
                    values.put("sample_rate", fragment.getSampleRate());
                    values.put("proceed", fragment.isProceed()? 1 : 0);

                    if(values.size() > 0){
                        database.insert("cache_fragment", null, values);
                    }
                }
            }
        }
    }

    /**
     * Pauses need no change because they link to the record's _id, not its name.
     */
    public void renameRecord(String oldName, String newName){
        ContentValues values = new ContentValues();
        values.put("file_name", newName);
        database.update("record", values, "file_name == ?", new String[]{String.valueOf(oldName)});
    }

    /**
     * Returns false if either delete fails; when the pause delete fails the record rows are
     * already gone.
     */
    public boolean clearRecords(){
        boolean result = true;
        try {
            database.execSQL("DELETE FROM record");
            database.execSQL("DELETE FROM pause");
        }catch (SQLException e){
            Lifecap.logError(e);
            result = false;
        }
        return result;
    }

    public void deleteRecord(File path){
        String fileName = path.getName();
        // the id has to be read while the record row still exists
        Long id = findRecordId(path);

        int deleteResult = database.delete("record","file_name == ?",new String[]{String.valueOf(fileName)});

        // Pauses are removed only when a record row was actually deleted; a null id would become
        // the string "null", which matches no row.
        if(deleteResult > 0){
            database.delete("pause","file_id == ?",new String[]{String.valueOf(id)});
        }
    }


    /**
     * Returns the _id of the first record with this file name, or null when none exists; the
     * cursor is closed on both branches.
     */
    public Long findRecordId(File path){
        String fileName = path.getName();
        Long id = null;

        Cursor cursor = database.query(
                "record",
                new String[]{"_id"},
                "file_name == ?",
                new String[]{String.valueOf(fileName)},
                null,
                null,
                null,
                "1"
        );

        if (cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
        }else {
            cursor.close();
        }

        return id;
    }


    /**
     * Returns pauses sorted by start_time; for an unknown file the id is null, the filter matches
     * nothing and the list is empty.
     */
    public ArrayList<Pause> getPauses(File path){
        ArrayList<Pause> pauseArrayList = new ArrayList<>();
        Long id = findRecordId(path);

        Cursor cursor = database.query(
                "pause",
                new String[]{"start_time", "length_time"},
                "file_id == ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                "start_time",
                null
        );

        int startIndex = cursor.getColumnIndex("start_time");
        int lengthIndex = cursor.getColumnIndex("length_time");
        while (cursor.moveToNext()) {
            long startTime = cursor.getLong(startIndex);
            long length = cursor.getLong(lengthIndex);
            Pause pause = new Pause(startTime, length);
            pauseArrayList.add(pause);
        }

        cursor.close();
        return pauseArrayList;
    }

    /**
     * Loads every fragment sorted by ascending stop_time; proceed is stored as 1 or 0 and read
     * back as non-zero.
     */
    public ArrayList<CacheFragment> getFragments(){
        ArrayList<CacheFragment> arrayList = new ArrayList<>();

        Cursor cursor = database.query(
                "cache_fragment",
                new String[]{
                        "stop_time",
                        "byte_length",
                        "type",
                        "offset",
                        "sample_rate",
                        "proceed"
                },
                null,
                null,
                null,
                null,
                "stop_time",
                null
        );

        Integer stopTimeIndex = cursor.getColumnIndex("stop_time");
        Integer byteLengthIndex = cursor.getColumnIndex("byte_length");
        Integer typeIndex = cursor.getColumnIndex("type");
        Integer offsetIndex = cursor.getColumnIndex("offset");
        Integer sampleRateIndex = cursor.getColumnIndex("sample_rate");
        Integer proceedIndex = cursor.getColumnIndex("proceed");

        while (cursor.moveToNext()) {
            int byteLength = cursor.getInt(byteLengthIndex);
            long stopTime = cursor.getLong(stopTimeIndex);
            int type = cursor.getInt(typeIndex);
            long offset = cursor.getLong(offsetIndex);
            int sampleRate = cursor.getInt(sampleRateIndex);
            boolean proceed = cursor.getInt(proceedIndex) != 0;

            // Argument order is byteLength, stopTime, offset, sampleRate, type, proceed,
            // persisted; persisted is true so a later saveFragments skips these rows instead of
            // inserting them again.
            CacheFragment fragment = new CacheFragment(byteLength, stopTime, offset, sampleRate, type, proceed, true);
            arrayList.add(fragment);
        }

        cursor.close();
        return arrayList;
    }


    /**
     * Removes only fragments whose stop_time is strictly below the given time; errors are logged,
     * not thrown.
     */
    public void deleteFragmentsBefore(long time){
        try{
            database.execSQL("DELETE FROM cache_fragment WHERE stop_time<" + time);
        }catch (SQLException e){
            Lifecap.logError(e);
        }
    }

    public boolean clearFragments(){
        boolean result = true;
        try{
            database.execSQL("DELETE FROM cache_fragment");
        }catch (SQLException e){
            Lifecap.logError(e);
            result = false;
        }
        return result;
    }

    /**
     * Returns null both for a null path and for a file with no record row.
     */
    public Long getStartTime(File path){
        Long startTime = null;
        if(path != null){

            String fileName = path.getName();

            Cursor cursor = database.query(
                    "record",
                    new String[]{"start_time"},
                    "file_name == ?",
                    new String[]{String.valueOf(fileName)},
                    null,
                    null,
                    null,
                    "1"
            );

            if (cursor.moveToNext()) {
                startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return startTime;
    }

    /**
     * A null path yields null, while a missing row or an SQLite error yields the default sample
     * rate, so callers see null only for a null path.
     */
    public Integer getSampleRate(File path){
        Integer sampleRate = null;

        if(path != null){

            try{
                String fileName = path.getName();

                Cursor cursor = database.query(
                        "record",
                        new String[]{"sample_rate"},
                        "file_name == ?",
                        new String[]{String.valueOf(fileName)},
                        null,
                        null,
                        null,
                        "1"
                );

                if(cursor.moveToNext()){
                    sampleRate = cursor.getInt(cursor.getColumnIndex("sample_rate"));
                    cursor.close();
                }else{
                    cursor.close();
                    sampleRate = QualityPreference.getDefaultSampleRate();
                }
            }catch (SQLiteException e){
                Lifecap.logError(e);
                sampleRate = QualityPreference.getDefaultSampleRate();
            }
        }


        return sampleRate;
    }


    /**
     * Unlike findRecordId this returns an Integer, uses Integer.MAX_VALUE for a null path, and
     * null only when no record matches.
     */
    public Integer getRecordId(File path){
        Integer id;

        if(path == null){
            id = Integer.MAX_VALUE;
        }else{

            String fileName = path.getName();

            Cursor cursor = database.query(
                    "record",
                    new String[]{"_id"},
                    "file_name == ?",
                    new String[]{String.valueOf(fileName)},
                    null,
                    null,
                    null,
                    "1"
            );

            if (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        }

        return id;
    }

    /**
     * File.length gives 0 for a file that does not exist.
     */
    public long getFileLength(File path){
        return path.length();
    }
}
