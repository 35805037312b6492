package quatetix.blocmobile.Managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages the saved caregiver usernames
 */

public class BlocUserManager {

    /**
     * 43200000 ms = 12 hours since a username was last used.
     */
    private static final long LIFESPAN_OF_STORED_USERNAMES = 43200000;

    /**
     * Gets an array of usernames that a user has used before
     * @param context Current activity context
     * @return array of stored usernames
     */
    public String[] getStoredUsernames(Context context) {

        String[] storedUsernames;

        try {
            HashMap<String,Long> rememberedUsernameHash = getStoredUsernameHash(context);

            Log.i("INF", rememberedUsernameHash.toString());

            // Expired names are pruned and the pruned map is written back, so they also leave the
            // file.
            rememberedUsernameHash = cleanStoredUsernames(rememberedUsernameHash);

            storeUsernames(context, rememberedUsernameHash);

            storedUsernames = convertStoredUsernameHashMap(rememberedUsernameHash);
        }
        catch (Exception e) {
            String error = "Unable to load usernames: " + e.toString();
            Log.e("ERR", error);
            // Any load failure yields an empty array rather than an exception.
            storedUsernames = new String[] {};
        }

        return storedUsernames;
    }

    /**
     * Saves a username to the stored usernames
     * @param context Current activity context
     * @param username Username to be saved
     */
    public void saveUsername(Context context, String username) {

        //Retrieve the current saved usernames
        HashMap<String,Long> savedUsernames = getStoredUsernameHash(context);
        //Add or update the saved username
        savedUsernames.put(username, System.currentTimeMillis());

        // put replaces the timestamp of a name already saved, which renews its 12-hour lifespan.
        // No pruning happens on save.
        storeUsernames(context, savedUsernames);
    }

    /**
     * Removes stale stored usernames
     * @param savedUsernames The collection of stored usernames that needs to be cleaned
     * @return Cleaned usernames
     */
    private HashMap<String,Long> cleanStoredUsernames(HashMap<String,Long> savedUsernames) {

        // Mutates the given map in place and returns that same map.
        Iterator<Map.Entry<String,Long>> iterator = savedUsernames.entrySet().iterator();

        while (iterator.hasNext()) {

            Long lastUsageTimestamp = iterator.next().getValue();

            // Keeps a name only if it was used within the last 12 hours. A null timestamp throws
            // on unboxing, which the caller catches.
            if (lastUsageTimestamp < System.currentTimeMillis() - (LIFESPAN_OF_STORED_USERNAMES)) {
                iterator.remove();
            }

        }

        return savedUsernames;
    }

    /**
     * Converts a username hash map into an array of strings
     * @param savedUsernames The hashmap of usernames to be converted
     * @return An array of usernames
     */
    private String[] convertStoredUsernameHashMap(HashMap<String,Long> savedUsernames) {
        // Order follows HashMap iteration, not how recently each name was used.
        String[] usernameArray = new String[savedUsernames.size()];

        int i = 0;
        for (String username : savedUsernames.keySet()) {
            usernameArray[i] = username;
            i++;
        }

        return usernameArray;

    }

    /**
     * Gets the stored usernames and the last time they were used
     * @param context Current activity context
     * @return A collection of stored usernames and the last time they were used
     */
    private HashMap<String,Long> getStoredUsernameHash(Context context) {
        HashMap<String,Long> storedHash;
        File savedUsernamesFile = new File(context.getDir("data", Context.MODE_PRIVATE), "storedCaregivers");//Creating an internal dir;

        try {
            // The file holds one serialized String that contains the JSON map.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(savedUsernamesFile));
            String jsonString = (String) ois.readObject();
            ois.close();

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Long>>(){}.getType();
            storedHash = gson.fromJson(jsonString, type);
        }
        catch(Exception e) {
            String error = "Unable to load usernames: " + e.toString();
            Log.e("ERR", error);
            // A missing or unreadable file gives an empty map, so the first run starts empty.
            storedHash = new HashMap<>();
        }

        return storedHash;

    }

    /**
     * Save the given list of usernames to storage
     * @param context Current activity context
     * @param usernames Collection of usernames to be stored
     */
    private void storeUsernames(Context context, HashMap<String, Long> usernames) {
        try {
            // The whole file is rewritten, replacing any previous contents.
            File file = new File(context.getDir("data", Context.MODE_PRIVATE), "storedCaregivers");

            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));

            Gson gson = new Gson();
            String stringifiedUsernameHash = gson.toJson(usernames);

            oos.writeObject(stringifiedUsernameHash);

            oos.flush();
            oos.close();
        }
        catch(Exception e) {
            String error = "Unable to save username: " + e.toString();
            // A failed save is only logged; the caller is not told.
            Log.e("ERR", error);
        }
    }




}
