package com.peltabex.android.googlepushservices.internal;

import com.peltabex.android.PeltabexContext;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FcmInstanceIdService_MembersInjector implements MembersInjector<FcmInstanceIdService> {
    private final Provider<PeltabexContext> mPeltabexProvider;

    public FcmInstanceIdService_MembersInjector(Provider<PeltabexContext> mPeltabexProvider) {
        this.mPeltabexProvider = mPeltabexProvider;
    }

    @Override
    public void injectMembers(FcmInstanceIdService instance) {
        // The provider is asked for a value on every injection, so the instance received depends
        // on how PeltabexContext is bound.
        injectMPeltabex(instance, this.mPeltabexProvider.get());
    }

    public static MembersInjector<FcmInstanceIdService> create(Provider<PeltabexContext> mPeltabexProvider) {
        return new FcmInstanceIdService_MembersInjector(mPeltabexProvider);
    }

    /**
     * This assigns the field directly, so mPeltabex must stay visible to this package.
     */
    public static void injectMPeltabex(FcmInstanceIdService instance, PeltabexContext mPeltabex) {
        instance.mPeltabex = mPeltabex;
    }
}
