// Stand-in for the device's Google sign-in service (none can be had on this host): a credential
// provider that androidx.credentials finds, as it finds the Play services one, through a service of
// the app's package whose meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY names this class.
// The start and the tests register that service (the device's part). It answers a GetGoogleIdOption
// with a Google ID token credential made from the request, later on the main looper, as a service
// answering over IPC would.
package signin;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

public class GoogleSignInStandIn implements CredentialProvider {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GoogleSignInStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType()))
                continue;
            GetGoogleIdOption googleIdOption = GetGoogleIdOption.createFrom(option.getRequestData());
            // The account is built from the app's package name and no account picker is shown,
            // whereas the real Google sign-in lets the user choose a Google account.
            String account = "user@" + this.context.getPackageName();
            String idToken;
            try {
                idToken = idToken(googleIdOption, account);
            } catch (JSONException e) {
                break;
            }
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(account)
                    .setIdToken(idToken)
                    .setDisplayName(account)
                    .build();
            handler.post(() -> executor.execute(() -> callback.onResult(new GetCredentialResponse(credential))));
            return;
        }
        handler.post(() -> executor.execute(() -> callback.onError(new NoCredentialException("no Google ID option"))));
    }

    /** An unsigned JWT for the requesting server client and nonce. */
    private static String idToken(GetGoogleIdOption option, String account) throws JSONException {
        // The header names the algorithm none and the token ends in an empty signature part,
        // whereas the ID tokens Google issues are signed.
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject()
                .put("aud", option.getServerClientId())
                .put("nonce", option.getNonce())
                .put("email", account)
                .put("sub", UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).toString())
                .put("iat", System.currentTimeMillis() / 1000);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing any stored sign-in state.
        executor.execute(() -> callback.onResult(null));
    }
}
