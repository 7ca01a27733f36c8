package com.jalderio.svpn.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Keeps the profiles as one Gson array in their own preferences file.
 */
public class ProfileManager {
    private static final String ALL = "profiles";
    private static final String NEXT_ID = "next_id";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public ProfileManager(Context context) {
        preferences = context.getSharedPreferences("profile_manager", Context.MODE_PRIVATE);
    }

    private JsonArray load() {
        return JsonParser.parseString(preferences.getString(ALL, "[]")).getAsJsonArray();
    }

    private void store(JsonArray all) {
        preferences.edit().putString(ALL, all.toString()).commit();
    }

    /**
     * Gives the profile the next free id (ids are never reused) and stores it.
     */
    public Profile createProfile(Profile profile) {
        int id = preferences.getInt(NEXT_ID, 1);
        preferences.edit().putInt(NEXT_ID, id + 1).commit();
        profile.id = id;
        JsonArray all = load();
        all.add(gson.toJsonTree(profile));
        store(all);
        return profile;
    }

    public void deleteAllProfiles() {
        store(new JsonArray());
    }

    /**
     * Sets one field, named as in Profile, to value in every stored profile.
     */
    public void updateAllProfileByString(String column, String value) {
        JsonArray all = load();
        for (JsonElement profile : all) {
            profile.getAsJsonObject().addProperty(column, value);
        }
        store(all);
    }

    /**
     * Returns null when no stored profile has this id.
     */
    public Profile getProfile(int id) {
        for (JsonElement element : load()) {
            Profile profile = gson.fromJson(element, Profile.class);
            if (profile.id == id) return profile;
        }
        return null;
    }
}
