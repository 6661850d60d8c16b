package app.evvidex.code.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.evvidex.code.network.LyanApiService;
import app.evvidex.code.network.models.UpdateBroadcastReferrerDataRequestModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Collects the received intent's action, data, type, categories and extras into one JSON object
 * and reports it once per distinct content.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
    public static String BroadCastReceiverKey = "BroadCastReceiverKey";
    public static String BroadCastReceiverSyncedKey = "BroadCastReceiverSyncedKey";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;

        JsonObject dataToSend = new JsonObject();

        try
        {
            if (intent.getAction() != null)
                dataToSend.addProperty("action", intent.getAction());

            if (intent.getDataString() != null)
                dataToSend.addProperty("data", intent.getDataString());

            if (intent.getType() != null)
            dataToSend.addProperty("type", intent.getType());

            Set<String> categories = intent.getCategories();
            if (categories != null)
            {
                JsonArray categoryArray = new JsonArray();
                for (String category: categories)
                    categoryArray.add(category);
                dataToSend.add("categories", categoryArray);
            }
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> extrasKeys = extras.keySet();
            // Extras are added as string properties on the same object; an extra named "action",
            // "data", "type" or "categories" leaves that field of the intent as it is.
            for (var key: extrasKeys) {
                if (dataToSend.has(key))
                    continue;
                try {
                    var value = extras.get(key);
                    // Each value is stored by its toString form and null becomes an empty string;
                    // one failing key is logged and skipped without losing the others.
                    dataToSend.addProperty(key, value == null ? "" : value.toString());
                }
                catch(Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }


        String jsonData = new Gson().toJson(dataToSend);

        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean brCastReceiverSynced = pref.getBoolean(BroadCastReceiverSyncedKey, false);
        String oldData = pref.getString(BroadCastReceiverKey, "");

        // see if data has been synced and is same as new data
        if (brCastReceiverSynced && oldData.equals(jsonData)) {
            // data is still fresh -> do nothing
            return;
        }

        if (jsonData == null || jsonData.isEmpty()) {
            return;
        }

        // save last data to shared pref
        SharedPreferences.Editor editor = pref.edit();
        // The new content is saved before sending and counts as unsynced until the server takes
        // it; if this send fails and the app stops, the splash sends it at the next start.
        editor.putString(BroadCastReceiverKey, jsonData);
        editor.putBoolean(BroadCastReceiverSyncedKey, false);
        editor.apply();

        sendToServer(context, jsonData);
    }

    private void sendToServer(Context context, String jsonData) {
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // ensure initialization data has been sent before fetching device key -> we use preference
        // key to check if init is successfully sent
        String initializationDataSentKey = "init-data-sent-key";
        boolean initDataSent = pref.getBoolean(initializationDataSentKey, false);
        // Waits, retrying every 500 ms with no limit, until the initialization step has set its
        // flag, and then until a device key exists.
        if (!initDataSent) {
            new Handler().postDelayed(() -> sendToServer(context, jsonData), 500);
            return;
        }

        String deviceIdentifier = pref.getString("device-unique-identifier-key", "");

        if (deviceIdentifier.isEmpty()) {
            new Handler().postDelayed(() -> sendToServer(context, jsonData), 500);
            return;
        }

        UpdateBroadcastReferrerDataRequestModel requestModel = new UpdateBroadcastReferrerDataRequestModel();
        requestModel.DeviceUniqueKey = deviceIdentifier;
        requestModel.Data = jsonData;

        LyanApiService.getInstance().updateBroadcastReferrerData(requestModel).enqueue(new Callback<>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // Any unsuccessful response is retried with the same payload after 500 ms, without
                // limit.
                if (!response.isSuccessful()) {

                    // attempt again
                    new Handler().postDelayed(() -> sendToServer(context, jsonData), 500);
                    return;
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(BroadCastReceiverSyncedKey, true);
                editor.apply();
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                // attempt again
                new Handler().postDelayed(() -> sendToServer(context, jsonData), 500);
            }
        });
    }
}
