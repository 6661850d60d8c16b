/*
 * Screen shown when the network is down, with a retry button. A tap dims the screen and disables
 * the button, then checks connectivity. If online, it reloads the WebViewFragment found by its tag
 * and switches back to it a second later. If offline, it restores the screen at once and shows a
 * toast.
 */
package app.evvidex.code.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import app.evvidex.code.MainActivity;
import app.evvidex.code.R;

public class NetworkErrorFragment extends BaseFragment {

    public NetworkErrorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_error, container, false);
        LinearLayout retryButton = view.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(v -> {
            // Dimming the view and disabling the button mark the retry as in progress and block
            // further taps until it settles.
            view.setAlpha(0.7f);
            retryButton.setEnabled(false);
            // The transaction is begun here but is committed, if at all, only inside the delayed
            // callback.
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            WebViewFragment webViewFragment = (WebViewFragment) requireActivity().getSupportFragmentManager()
                    .findFragmentByTag(MainActivity.WebViewFragmentTagKey);
            if(isNetworkAvailable()){
                webViewFragment.reload();
                // The network is checked again after one second. The transaction is committed only
                // if the network is still up and this screen is still attached; it also commits
                // while the app is in the background, and shows on return.
                new Handler().postDelayed(() -> {
                    view.setAlpha(1.0f);
                    retryButton.setEnabled(true);
                    if(isAdded() && isNetworkAvailable()){
                        fragmentTransaction.hide(this).show(webViewFragment).commitAllowingStateLoss();
                    }
                }, 1000);
            }else {
                // When offline, the screen is restored immediately so the user can retry again.
                view.setAlpha(1.0f);
                retryButton.setEnabled(true);
                showToast("please check your network connection and try again.");
            }
        });
        return view;
    }
}
