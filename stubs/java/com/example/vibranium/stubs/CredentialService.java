/*
 * Stand-in for the system's credential service behind android.credentials.CredentialManager, a
 * sign-in service that is not rebuilt (named in src/test/resources/robolectric.properties).
 * Robolectric's service never answers; this device has no credential provider, so every request
 * gets the answer the system gives then: no credential.
 */
package com.example.vibranium.stubs;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CredentialManager.class)
public class CredentialService {
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No credential provider on this device")));
    }
}
