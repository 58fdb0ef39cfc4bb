package com.peltabex.android.googlepushservices.internal;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexGooglePushServicesExtension;
import com.peltabex.android.googlepushservices.PeltabexGooglePushServices;

import javax.inject.Inject;

public class FcmInstanceIdService extends FirebaseInstanceIdService {
    @Inject
    PeltabexContext mPeltabex;

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Register the token with Peltabex if the push services extension is available.
        PeltabexGooglePushServicesExtension extension = (PeltabexGooglePushServicesExtension) Peltabex.createContext(this).getPeltabexExtension("com.peltabex.extension.googlepushservices");
        // mPeltabex is injected only when the push extension is registered. Otherwise the field
        // stays null and the refreshed token is not registered.
        if (extension != null) {
            // Injection must run before registerFCMToken, which reads mPeltabex.
            extension.getComponent().inject(this);
            PeltabexGooglePushServices.registerFCMToken(mPeltabex, refreshedToken);
        }
    }
}
