/*
 * Stores pilots and their photos in a version-1 SQLite database: one table of pilots and one of
 * photo blobs, linked by pilot.idphoto. addPilot shrinks the image, writes the photo row first and
 * then the pilot row that points at it. getList reads them back through a join into maps, and
 * deletePilot removes both rows. getList, addPilot and deletePilot each open the database and
 * close it before returning.
 */
package ru.dalnotia.wificardriver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Reused by addPilot for both inserts and cleared before each, so no value from the photo row
     * carries into the pilot row.
     */
    ContentValues cv = new ContentValues();

    public DBHelper(Context context) {
        // конструктор суперкласса
        super(context, "wificardb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; existing installs keep their tables,
        // since onUpgrade does nothing.
        db.execSQL("create table pilot ("
                + "id integer primary key autoincrement,"
                + "active boolean default false,"
                + "name text,"
                + "run integer default 0,"
                + "idphoto integer" + ");");

        db.execSQL("create table photo ("
                + "id integer primary key autoincrement,"
                + "data blob" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // пока заглушка
    }

    /**
     * Returns one map per pilot with keys id, idphoto, name and photo, the last a decoded Bitmap;
     * the LEFT JOIN keeps pilots whose photo row is gone. An empty table gives an empty list.
     */
    public ArrayList<Map<String, Object>> getList() {

        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery = "SELECT pilot.id as id, pilot.name as name, pilot.idphoto as idphoto, photo.data as photo "
                + "FROM pilot LEFT JOIN photo ON pilot.idphoto=photo.id";
        Cursor c = db.rawQuery(sqlQuery, null);

        int length = c.getCount();
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(length);

        c.moveToFirst();
        for (int i = 0; i < length; i++) {
            Log.d("", c.getColumnIndex("id") + "");

            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", c.getInt(c.getColumnIndex("id")));
            m.put("idphoto", c.getInt(c.getColumnIndex("idphoto")));
            m.put("name", c.getString(c.getColumnIndex("name")));

            byte[] photodata = c.getBlob(c.getColumnIndex("photo"));
            // A pilot whose photo row is missing gets a null blob from the LEFT JOIN, and no photo.
            Bitmap photo = (photodata == null) ? null : BitmapFactory.decodeByteArray(photodata, 0, photodata.length);
            m.put("photo", photo);

            data.add(m);
            c.moveToNext();
        }
        c.close();
        db.close();
        return data;
    }

    public void setActivePilot() {

    }

    public void getActivePilot() {

    }

    public void addPilot(String pilotName, byte[] data) {
        SQLiteDatabase db = this.getWritableDatabase();
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The photo is scaled to 120 by 120 pixels without filtering, then stored as PNG; the
        // quality 100 is ignored, since PNG is lossless.
        photo = Bitmap.createScaledBitmap(photo, 120, 120, false); // уменьшаем размер
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // преобразуем обратно в byte массив
        byte[] bs = bos.toByteArray(); // сохраняем в БД

        cv.clear();
        cv.put("data", bs);

        db.insert("photo", null, cv);

        // last_insert_rowid is per connection, so it returns the id of the photo row just inserted
        // on this db; that id becomes pilot.idphoto.
        String sqlQuery = "SELECT last_insert_rowid()";
        Cursor c = db.rawQuery(sqlQuery, null);
        c.moveToFirst();
        cv.clear();
        cv.put("active", false);
        cv.put("name", pilotName);
        cv.put("run", 0);
        cv.put("idphoto", c.getInt(0));

        db.insert("pilot", null, cv);
        c.close();
        db.close();
    }

    public void deletePilot(int id, int idphoto) { //id pilot and id photo
        SQLiteDatabase db = this.getWritableDatabase();
        // Both ids are put into the where clauses as integers; the two deletes run separately,
        // with no transaction joining them.
        db.delete("photo", "id = " + idphoto, null);
        db.delete("pilot", "id = " + id, null);
        db.close();
    }

    public void editPilot() {

    }
}
