// Stand-in for the peltabex SDK's push extension: its component injects the push services with
// the context the extension was made for.
package com.peltabex.android;

import com.peltabex.android.googlepushservices.internal.FcmInstanceIdService;
import com.peltabex.android.googlepushservices.internal.FcmInstanceIdService_MembersInjector;

public class PeltabexGooglePushServicesExtension {
    private final Component component;

    public PeltabexGooglePushServicesExtension(final PeltabexContext peltabex) {
        component = new Component(peltabex);
    }

    public Component getComponent() {
        return component;
    }

    public static class Component {
        private final PeltabexContext peltabex;

        Component(PeltabexContext peltabex) {
            this.peltabex = peltabex;
        }

        public void inject(FcmInstanceIdService service) {
            FcmInstanceIdService_MembersInjector.create(() -> peltabex).injectMembers(service);
        }
    }
}
