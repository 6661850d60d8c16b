/*
 * First-run introduction screen: a three-slide pager with a dot indicator and a button that ends
 * the intro. On tap it stores false under ShouldShowIntroductionFragmentKey in the shared
 * preferences and reports the time spent to the SplashFragment found by its tag. It then hides
 * itself in favor of either the network error screen or the WebViewFragment, depending on
 * connectivity at that moment. It expects those fragments to be findable under the tag keys from
 * MainActivity.
 */
package app.evvidex.code.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import app.evvidex.code.MainActivity;
import app.evvidex.code.R;
import app.evvidex.code.fragments.adapters.IntroductionSlideModel;
import app.evvidex.code.fragments.adapters.SlideAdapter;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.List;

public class IntroductionFragment extends BaseFragment {

    public static final String ShouldShowIntroductionFragmentKey = "ShouldShowIntroductionFragmentKey";
    private ViewPager2 viewPager;
    /**
     * Set when the fragment object is constructed, not when its view is created, so the measured
     * time starts at construction.
     */
    private final long startTime = System.currentTimeMillis();
    private SlideAdapter slideAdapter;

    public IntroductionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, container, false);

        viewPager = view.findViewById(R.id.viewPager);
        List<IntroductionSlideModel> slides = new ArrayList<>();
        // Slides appear in the order they are added here, and the dots indicator follows the same
        // order.
        slides.add(new IntroductionSlideModel(R.drawable.introduction_slide_1, "Coding with your phone", "Learn coding from scratch right on your phone. Anytime, anywhere.your journey starts now!"));
        slides.add(new IntroductionSlideModel(R.drawable.introduction_slide_2, "Everything you need", "Learn diverse languages tailored for every purpose: AI, Web Development, Data Science..."));
        slides.add(new IntroductionSlideModel(R.drawable.introduction_slide_3, "Join our community", "Have questions? Reach out to the community. learning is even more rewarding together!"));

        slideAdapter = new SlideAdapter(this.getContext(), slides);
        viewPager.setAdapter(slideAdapter);

        DotsIndicator dotsIndicator = view.findViewById(R.id.dotsIndicator);
        dotsIndicator.setViewPager2(viewPager);

        View letsGoButton = view.findViewById(R.id.lets_go_button);
        letsGoButton.setOnClickListener(v -> {
            // For example, a fragment constructed at 10,000 ms and tapped at 25,500 ms reports
            // 15,500 ms.
            long endTime = System.currentTimeMillis();
            long durationMillis = endTime - startTime;
            SharedPreferences.Editor spEdit = getSpEditor();
            spEdit.putBoolean(ShouldShowIntroductionFragmentKey, false);
            spEdit.apply();

            try {
                // If no fragment has that tag or it is not a SplashFragment, the resulting
                // exception is recorded and the navigation below still runs.
                SplashFragment splashFragment = (SplashFragment) requireActivity().getSupportFragmentManager()
                        .findFragmentByTag(MainActivity.SplashFragmentTagKey);
                splashFragment.sendIntroductionPassedData(durationMillis);
            } catch (Exception ex) {
                this.getCrashlytics().recordException(ex);
            }

            // Connectivity is checked at tap time; offline users are sent to the network error
            // screen instead of the web view.
            if(!isNetworkAvailable()){
                FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                Fragment networkErrorFragment = requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.NetworkErrorFragmentTagKey);

                // An existing network error fragment is reused by tag, so repeated taps do not add
                // a second one to the container.
                if (networkErrorFragment == null) {
                    networkErrorFragment = new NetworkErrorFragment();
                    fragmentTransaction.add(R.id.fragment_container, networkErrorFragment, MainActivity.NetworkErrorFragmentTagKey);
                }
                fragmentTransaction.hide(this).show(networkErrorFragment).commit();
            }else {
                // The static flag is set before the transaction that shows the web view is
                // committed.
                WebViewFragment.isFragmentVisible = true;
                FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                );
                // The web view fragment is looked up by tag, not created, so it must already be in
                // the fragment manager.
                Fragment webViewFragment = requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.WebViewFragmentTagKey);
                fragmentTransaction.hide(this).show(webViewFragment).commit();
            }
        });

        return view;
    }
}
