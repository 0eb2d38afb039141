package com.limelight.binding.input.advance_setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.limelight.moonlight.model.adapter.KeyboardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The key configs on this device. A config is a JSON text: its version, its name and its keys,
 * each a label at a position in dp.
 */
public class SuperConfigDatabaseHelper extends SQLiteOpenHelper {
    public static final int CONFIG_VERSION = 1;
    private static final String TABLE = "config";

    public SuperConfigDatabaseHelper(Context context) {
        super(context, "super_config.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, config TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The config as JSON, or null when the text is not JSON. */
    public static JSONObject parse(String config) {
        try {
            return config == null ? null : JSON.parseObject(config);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public List<KeyboardItem> getMyKeyboardList() {
        List<KeyboardItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id", "name"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                items.add(new KeyboardItem(c.getLong(0), c.getString(1)));
            }
        }
        return items;
    }

    public String exportConfig(Long id) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"config"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Stores a config and returns its new id: -1 when the text is not JSON, -2 when it lacks its
     * version, name or keys, -3 when its version is not this one.
     */
    public Long importConfig(String config) {
        JSONObject json = parse(config);
        if (json == null) {
            return -1L;
        }
        if (json.getInteger("version") == null || json.getString("name") == null || json.getJSONArray("keys") == null) {
            return -2L;
        }
        if (json.getIntValue("version") != CONFIG_VERSION) {
            return -3L;
        }
        ContentValues values = new ContentValues();
        values.put("name", json.getString("name"));
        values.put("config", config);
        return getWritableDatabase().insert(TABLE, null, values);
    }
}
