package ru.meldetro.library;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDListener extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        String token = FirebaseInstanceId.getInstance().getToken();

        // A non-empty token is stored under "token"; an empty or missing one removes the stored
        // value.
        if (token != null && token.length() > 0)
        {
            PreferencesStore pStore = new PreferencesStore(this);
            pStore.putSetting("token", token);
        }
        else
        {
            PreferencesStore pStore = new PreferencesStore(this);
            pStore.removeSetting("token");
        }
    }
}
