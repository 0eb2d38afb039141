package com.limelight.computers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.nvstream.http.ComputerDetails;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** The hosts known from earlier runs, with their addresses, certificate and order, keyed by name. */
public class ComputerDatabaseManager {
    private static final String TABLE = "Computers";

    private final SQLiteOpenHelper helper;

    public ComputerDatabaseManager(Context context) {
        helper = new SQLiteOpenHelper(context, "computers.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, uuid TEXT, localAddress TEXT,"
                        + " remoteAddress TEXT, manualAddress TEXT, ipv6Address TEXT, serverCert BLOB, orderInfo TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static String tuple(ComputerDetails.AddressTuple t) {
        return t == null ? null : t.address + "|" + t.port;
    }

    private static ComputerDetails.AddressTuple tuple(String s) {
        if (s == null) {
            return null;
        }
        int sep = s.lastIndexOf('|');
        return new ComputerDetails.AddressTuple(s.substring(0, sep), Integer.parseInt(s.substring(sep + 1)));
    }

    public synchronized boolean updateComputer(ComputerDetails details) {
        ContentValues values = new ContentValues();
        values.put("name", details.name);
        values.put("uuid", details.uuid);
        values.put("localAddress", tuple(details.localAddress));
        values.put("remoteAddress", tuple(details.remoteAddress));
        values.put("manualAddress", tuple(details.manualAddress));
        values.put("ipv6Address", tuple(details.ipv6Address));
        try {
            values.put("serverCert", details.serverCert != null ? details.serverCert.getEncoded() : null);
        } catch (CertificateException e) {
            values.putNull("serverCert");
        }
        values.put("orderInfo", details.orderInfo != null ? JSON.toJSONString(details.orderInfo) : null);
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public synchronized void deleteComputer(ComputerDetails details) {
        helper.getWritableDatabase().delete(TABLE, "name = ?", new String[]{details.name});
    }

    public synchronized List<ComputerDetails> getAllComputers() {
        return query(null, null);
    }

    public synchronized ComputerDetails getComputerByName(String name) {
        List<ComputerDetails> found = query("name = ?", new String[]{name});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<ComputerDetails> query(String selection, String[] args) {
        List<ComputerDetails> computers = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, null)) {
            while (c.moveToNext()) {
                ComputerDetails details = new ComputerDetails();
                details.name = c.getString(c.getColumnIndexOrThrow("name"));
                details.uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
                details.localAddress = tuple(c.getString(c.getColumnIndexOrThrow("localAddress")));
                details.remoteAddress = tuple(c.getString(c.getColumnIndexOrThrow("remoteAddress")));
                details.manualAddress = tuple(c.getString(c.getColumnIndexOrThrow("manualAddress")));
                details.ipv6Address = tuple(c.getString(c.getColumnIndexOrThrow("ipv6Address")));
                byte[] cert = c.getBlob(c.getColumnIndexOrThrow("serverCert"));
                if (cert != null) {
                    try {
                        details.serverCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(cert));
                    } catch (CertificateException e) {
                        details.serverCert = null;
                    }
                }
                String order = c.getString(c.getColumnIndexOrThrow("orderInfo"));
                details.orderInfo = order != null ? JSON.parseObject(order, DeviceOrderInfo.class) : null;
                computers.add(details);
            }
        }
        return computers;
    }

    public synchronized void close() {
        helper.close();
    }
}
