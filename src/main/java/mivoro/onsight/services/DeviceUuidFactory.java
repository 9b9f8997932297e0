/*
 * The constructor reads the stored id, makes and stores a random one when none exists, and
 * getDeviceUuid returns that id for the life of the object.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import mivoro.onsight.Variables;

/**
 * A random id for this installation, made once and kept in the device preferences.
 */
public class DeviceUuidFactory {

    private static final String DEVICE_UUID_KEY = "device_uuid";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        String id = preferences.getString(DEVICE_UUID_KEY, "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the id is used at once below, so construction
            // does not wait on the disk.
            preferences.edit().putString(DEVICE_UUID_KEY, id).apply();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
