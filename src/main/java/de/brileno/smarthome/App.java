/*
 * Application subclass whose onCreate runs process-wide startup: it reads the package version into
 * static fields, then sets up crypto, the app id, logging, native libraries and the engine logger.
 * It then hands versionCode to the service locator and opens the database once. readPackageInfo
 * must run before ServiceLocator.init, because that call receives the versionCode it stores.
 */
package de.brileno.smarthome;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatDelegate;
import crypto.CryptoSetup;
import de.brileno.smarthome.data.DatabaseHelper;
import de.brileno.smarthome.ice.AppRvEngine;

import logging.Log2;
import logging.Log2Sink;

import util.Preconditions;

import app.device2.AppId;
import app.device2.Bootstrap;
import app.device2.ServiceLocator;

public class App extends Application {
    /**
     * Static so callers without a Context can read them; they stay null and 0 until onCreate runs
     * readPackageInfo.
     */
    public static String versionName;
    public static int versionCode;

    public static String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public void loadNativeLibraries() {
        System.loadLibrary("c++_shared");
        System.loadLibrary("shnative");
    }

    public final void readPackageInfo() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            versionName = "Unknown";
            versionCode = 0;
        }
    }

    @Override
    public Object getSystemService(String name) {
        return super.getSystemService(name);
    }

    @Override
    public void onCreate() {
        Bootstrap.prepare(this);
        readPackageInfo();

        super.onCreate();

        CryptoSetup.initialize();

        AppId.loadOrCreateAppId(this);

        Log2.setSink(new Log2Sink());

        loadNativeLibraries();

        //Route AppRvEngine logging into the app log
        AppRvEngine.initLogging(new AppRvEngine.Logger() {
            @Override
            public void log(int lvl, String tag, String msg) {
                // The level argument is dropped, so every engine message reaches Log2 under its
                // tag alone.
                Log2.log(tag, msg);
            }
        });

        ServiceLocator.init(this, versionCode);

        //Open the database once and check that it is open
        DatabaseHelper helper = new DatabaseHelper(this);
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();

        // The database is opened only for this check and is closed right after it.
        Preconditions.check(writableDatabase.isOpen());

        writableDatabase.close();
    }
}
