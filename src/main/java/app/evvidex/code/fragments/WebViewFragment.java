/*
 * Hosts the app's web page in a WebView and adds a native button bar that appears over the soft
 * keyboard. onCreateView wires keyboard detection, configures the WebView and loads the start
 * address set in onCreate; later navigations go through onNewUrl or the page's own links. Pages
 * talk to native code through two registered JavaScript interfaces, and native code calls back
 * into the page with evaluateJavascript. The button bar is rebuilt from JSON handed to
 * setKeyboardModel and is shown only while the soft keyboard is up and ShouldShowKeyboard is set.
 * File uploads, network-error display and saved WebView state are also handled here.
 */
package app.evvidex.code.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.evvidex.code.MainActivity;
import app.evvidex.code.R;
import app.evvidex.code.jsInterfaces.JavaScriptInterface;
import app.evvidex.code.jsInterfaces.MetrixInterface;
import app.evvidex.code.keyboard.KeyboardButtonModel;
import app.evvidex.code.keyboard.KeyboardModel;
import app.evvidex.code.keyboard.KeyboardRowModel;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;

import ir.metrix.webbridge.MetrixBridge;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * The static flags below are shared by every instance of this fragment in the process, while the
 * WebView, the button container and lastUrl belong to one instance.
 */
public class WebViewFragment extends BaseFragment {
    /**
     * isKeyboardShowing tracks the measured soft keyboard, ShouldShowKeyboard is the page's
     * permission to show the native bar, and isFragmentVisible follows onResume and onPause.
     */
    public static boolean isKeyboardShowing, ShouldShowKeyboard, isFragmentVisible;
    private static final String TAG = "WebViewFragment_Tag";
    /**
     * shouldShowNetworkError records a request that could not be committed yet and is replayed by
     * onResume; isInitialLoadFinished flips once, on the first finished page in the process.
     */
    private static boolean shouldShowNetworkError, isInitialLoadFinished;
    /**
     * userAgent stays empty until initWebView has run, so getUserAgentString returns an empty
     * string before the view exists.
     */
    private String lastUrl, userAgent = "";
    private View contentRoot;
    public WebView webView;
    public JavaScriptInterface jsInterface;
    public MetrixInterface metrixInterface;
    private boolean isKeyboardOpened = false;
    private LinearLayoutCompat buttonsContainer;
    public static final int FILE_CHOOSER_REQUEST_CODE = 232323;
    /**
     * These callbacks and cameraPhotoPath are written by onShowFileChooser and stay in static
     * fields until the next chooser replaces them.
     */
    public static ValueCallback<Uri> fileCallback;
    public static ValueCallback<Uri[]> filesCallback;
    public static String cameraPhotoPath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start address is set once here, so reload has something to reload even before any
        // navigation.
        lastUrl = "https://editor.example";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        contentRoot = view;
        buttonsContainer = contentRoot.findViewById(R.id.buttons_container);
        handleKeyboard();
        initWebView();
        // jsInterface and metrixInterface must already be assigned, because initWebView registers
        // whatever these fields hold at this point.
        webView.loadUrl(lastUrl);
        return view;
    }

    public void onNewUrl(String newUrl) {
        if (webView == null) {
            // Called before onCreateView has created the WebView, the request retries every 100 ms
            // until the view exists, then loads the latest URL.
            new Handler().postDelayed(() -> onNewUrl(newUrl), 100);
            return;
        }
        lastUrl = newUrl;
        webView.loadUrl(lastUrl);
    }

    public void reload() {
        // lastUrl is set in onCreate and updated on each in-WebView navigation, so this guard only
        // stops a reload after it has been cleared.
        if (lastUrl == null || lastUrl.isEmpty()) return;
        requireActivity().runOnUiThread(() -> {
            webView.stopLoading();
            webView.reload();
        });
    }

    private void initWebView() {
        webView = contentRoot.findViewById(R.id.web_view);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.WHITE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page flips the flag; later page loads return here
                // without changes.
                if (isInitialLoadFinished) return;
                isInitialLoadFinished = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, url);
                // Addresses that fail MainActivity.isUrlValid and are not Google hosts open in an
                // outside app and are blocked here by returning true; the rest stay in the
                // WebView.
                if (!MainActivity.isUrlValid(url) && !isGoogleUrl(url)) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    // Recording the address before returning false keeps reload pointed at the
                    // page the WebView is about to load.
                    lastUrl = url;
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String message = "onReceivedError: " +
                        request.getUrl().toString() + ":" +
                        request.toString() + ":" +
                        error.toString();
                getCrashlytics().log(message);
                // Each error is logged to Crashlytics; only failures for addresses under the start
                // prefix also go to showDevLog.
                if (isLyanUrl(request.getUrl().toString())) showDevLog(message);
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String message = "onReceivedHttpError: " +
                        request.getUrl() + ":" +
                        errorResponse.toString() + ":" +
                        errorResponse.getReasonPhrase();
                getCrashlytics().log(message);
                if (isLyanUrl(request.getUrl().toString())) showDevLog(message);
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String message = "onReceivedSslError: " +
                        error.getUrl() + ":" +
                        error.toString();
                getCrashlytics().log(message);
                if (isLyanUrl(error.getUrl())) showDevLog(message);
                super.onReceivedSslError(view, handler, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    // Only console errors reach Crashlytics; debug, warning and log levels are
                    // dropped.
                    FirebaseCrashlytics.getInstance().log("console_error: " + consoleMessage.message());
                }
                else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                }
                else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                }
                // Returning true marks every console message as handled, so WebView does not print
                // it again.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Any earlier pending upload callback gets null, which tells the page that chooser
                // was cancelled, before the new callback is stored.
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                }
                filesCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only when some app can handle image capture.
                if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.getAbsolutePath());
                    } catch (IOException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // The camera writes into the temp file through a FileProvider URI whose
                    // authority is the package name plus ".fileprovider"; cameraPhotoPath keeps
                    // the matching file: path for reading the result.
                    if (photoFile != null) {
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", photoFile));
                    } else {
                        // If the temp file could not be made, the camera option is dropped and the
                        // chooser offers only content selection.
                        takePictureIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                // The camera intent, when present, is passed as an extra initial choice next to
                // the any-type GET_CONTENT picker.
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[]{};
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // The result returns to the activity under FILE_CHOOSER_REQUEST_CODE, and
                // returning true tells WebView that the chooser is in progress.
                requireActivity().startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        });

        // The page reaches these objects as window.JSInterface and window.MetrixInterface.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.addJavascriptInterface(metrixInterface, "MetrixInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        // "(android-web-view)" is appended to the default agent so the server can tell requests
        // from this WebView apart.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "(android-web-view)");
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        MetrixBridge.registerAndGetInstance(webView);


        // Read after the suffix is set, so getUserAgentString returns the agent actually sent.
        userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private boolean isLyanUrl(String url) {
        return url.startsWith("https://editor.example");
    }

    private boolean isGoogleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative or malformed addresses parse without a scheme or host and count as non-Google.
        if (scheme == null || host == null) return false;
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return false;
        host = host.toLowerCase(java.util.Locale.ROOT);
        return host.equals("google.com") || host.endsWith(".google.com");
    }

    public String getUserAgentString() {
        return userAgent;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history and state are stored in the fragment's own bundle and read back in
        // onViewStateRestored.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onCreateView has already called loadUrl, so restored state is applied on
        // top of that first load.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
    }

    public void clearCache() {
        // Full clear: disk and memory cache, back history and form data; clearSoftCache only
        // touches the cache and lets the caller choose whether disk files go too.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    public void clearSoftCache(boolean deleteDiskFiles) {
        webView.clearCache(deleteDiskFiles);
    }

    private void handleKeyboard() {
        // Runs on every layout pass and compares the visible frame to the root view height to
        // infer the soft keyboard.
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            contentRoot.getWindowVisibleDisplayFrame(r);
            int screenHeight = contentRoot.getRootView().getHeight();

            // Example: a root height of 2000 px with the visible frame ending at 1200 px gives 800
            // px, above the 300 px threshold, so the keyboard counts as open.
            int keypadHeight = screenHeight - r.bottom;

            // The soft keyboard counts as open when it covers more than 15% of the screen
            if (keypadHeight > screenHeight * 0.15) {
                // Only a change of state notifies, so repeated layout passes with the keyboard
                // still open do not call onKeyboardVisibilityChanged again.
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);
                }
            }
        });
    }

    private void showKeyboard() {
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The bar appears only if it is not already open and the page has allowed it
                // through shouldShowKeyboard.
                if (isKeyboardOpened || !ShouldShowKeyboard) return;
                isKeyboardOpened = true;
                buttonsContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideKeyboard() {
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Hiding needs no permission check, so the bar always goes away when the keyboard
                // closes.
                if (!isKeyboardOpened) return;
                isKeyboardOpened = false;
                buttonsContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Changing this flag does not show or hide the bar at once; it takes effect at the next
     * keyboard open.
     */
    public static void shouldShowKeyboard(boolean newValue) {
        ShouldShowKeyboard = newValue;
    }

    public void onKeyboardVisibilityChanged(boolean opened) {
        if (opened) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    /**
     * Expects JSON matching KeyboardModel; any parse, color or layout exception is recorded and
     * stops the build, leaving the rows already added in place.
     */
    public void setKeyboardModel(String model) {
        requireActivity().runOnUiThread(() -> {
            try {
                KeyboardModel keyboardModel = getKeyboardFromJson(model);
                // The container color is set before removeAllViews, and a null or empty color
                // leaves the previous background.
                if (!isNullOrEmpty(keyboardModel.backgroundColor))
                    buttonsContainer.setBackgroundColor(Color.parseColor(keyboardModel.backgroundColor));
                // Old rows are removed first, so each call replaces the whole bar rather than
                // appending to it.
                buttonsContainer.removeAllViews();
                for (int i = 0; i < keyboardModel.rows.size(); i++) {
                    KeyboardRowModel row = keyboardModel.rows.get(i);
                    // getRowLayout has already placed the row inside a scroll view in the
                    // container, so buttons added to it appear on screen.
                    LinearLayoutCompat rowLayout = getRowLayout(row);
                    for (int j = 0; j < row.buttons.size(); j++) {
                        rowLayout.addView(getButton(row.buttons.get(j)));
                    }
                }
            } catch (Exception ex) {
                getCrashlytics().recordException(ex);
            }
        });
    }

    private AppCompatButton getButton(KeyboardButtonModel buttonModel) {
        AppCompatButton button = new MaterialButton(requireActivity());
        LinearLayoutCompat.LayoutParams buttonLayoutParams;
        // Width or height of 0 makes the button wrap its content in both directions; otherwise
        // both sizes are converted from dp.
        if (buttonModel.width == 0 || buttonModel.height == 0)
            buttonLayoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else {
            buttonLayoutParams = new LinearLayoutCompat.LayoutParams(getDpValue(buttonModel.width), getDpValue(buttonModel.height));
        }
        button.setText(buttonModel.text);
        button.setAllCaps(false);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonModel.textSize);
        // Any direction value other than KeyboardModel.Ltr gives right-to-left text.
        if (buttonModel.textDirection == KeyboardModel.Ltr)
            button.setTextDirection(View.TEXT_DIRECTION_LTR);
        else
            button.setTextDirection(View.TEXT_DIRECTION_RTL);
        button.setTextIsSelectable(false);
        // Non-focusable buttons keep focus, and the soft keyboard, on the page's input field when
        // tapped.
        button.setFocusable(false);

        button.setTextColor(Color.parseColor(buttonModel.textColor));
        buttonLayoutParams.setMargins(getDpValue(buttonModel.horizontalMargin), getDpValue(buttonModel.verticalMargin), getDpValue(buttonModel.horizontalMargin), getDpValue(buttonModel.verticalMargin));
        button.setPadding(getDpValue(buttonModel.horizontalPadding), getDpValue(buttonModel.verticalPadding), getDpValue(buttonModel.horizontalPadding), getDpValue(buttonModel.verticalPadding));
        button.setBackgroundColor(Color.parseColor(buttonModel.backgroundColor));
        button.setLayoutParams(buttonLayoutParams);
        button.setTypeface(Typeface.MONOSPACE);
        button.setOnClickListener(view -> {
            // The page's window.softKeyboardButtonClick receives the button id between single
            // quotes; the try/catch keeps pages without that function from throwing.
            String jsCode = "try{" + String.format("window.softKeyboardButtonClick('%s')", buttonModel.id) + "}catch(error){}";
            webView.evaluateJavascript(jsCode, null);
        });
        return button;
    }

    private LinearLayoutCompat getRowLayout(KeyboardRowModel rowModel) {
        // Each row is a horizontal layout inside its own HorizontalScrollView, so a row wider than
        // the screen scrolls instead of squeezing its buttons.
        LinearLayoutCompat rowLayout = new LinearLayoutCompat(requireActivity());
        rowLayout.setOrientation(LinearLayoutCompat.HORIZONTAL);
        LinearLayoutCompat.LayoutParams rowLayoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.setMargins(getDpValue(rowModel.horizontalMargin), getDpValue(rowModel.verticalMargin), getDpValue(rowModel.horizontalMargin), getDpValue(rowModel.verticalMargin));
        rowLayout.setPadding(getDpValue(rowModel.horizontalPadding), getDpValue(rowModel.verticalPadding), getDpValue(rowModel.horizontalPadding), getDpValue(rowModel.verticalPadding));
        if (rowModel.direction == KeyboardModel.Ltr) {
            rowLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            rowLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        if (!isNullOrEmpty(rowModel.backgroundColor))
            rowLayout.setBackgroundColor(Color.parseColor(rowModel.backgroundColor));
        rowLayout.setLayoutParams(rowLayoutParams);
        rowLayout.setFocusable(false);
        // Direction is set both on the row and on the scroll view's layout params so they agree.
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
        LinearLayoutCompat.LayoutParams scrollViewParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (rowModel.direction == KeyboardModel.Ltr) {
            scrollViewParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            scrollViewParams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        horizontalScrollView.setLayoutParams(scrollViewParams);
        horizontalScrollView.addView(rowLayout);
        horizontalScrollView.setHorizontalScrollBarEnabled(rowModel.isScrollbarEnabled);
        buttonsContainer.addView(horizontalScrollView);
        // The row, not the scroll view, is returned so the caller adds buttons directly into it.
        return rowLayout;
    }

    private KeyboardModel getKeyboardFromJson(String keyboardJson) {
        // Rows and each row's buttons are sorted by ascending order after parsing, so the JSON may
        // list them in any sequence.
        KeyboardModel keyboard = new GsonBuilder().create().fromJson(keyboardJson, KeyboardModel.class);

        // Rows with equal order keep their JSON order, since List.sort is stable.
        keyboard.rows.sort(new Comparator<KeyboardRowModel>() {
            @Override
            public int compare(KeyboardRowModel lhs, KeyboardRowModel rhs) {
                return lhs.order - rhs.order;
            }
        });

        for (int i = 0; i < keyboard.rows.size(); i++) {
            keyboard.rows.get(i).buttons.sort(new Comparator<KeyboardButtonModel>() {
                @Override
                public int compare(KeyboardButtonModel lhs, KeyboardButtonModel rhs) {
                    return lhs.order - rhs.order;
                }
            });
        }
        return keyboard;
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || TextUtils.isEmpty(str);
    }

    private int getDpValue(int valueInDp) {
        // Uses the system display density: 10 dp at density 2.75 gives 27.5, rounded to 28 px.
        return Math.round(valueInDp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void showNetworkError() {
        // Committing after state is saved would throw, so in that case the request is kept in
        // shouldShowNetworkError and replayed by onResume.
        if (isAdded() && !isStateSaved()) {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(MainActivity.NetworkErrorFragmentTagKey);
            // An existing error fragment is reused by its tag, so repeated calls never add a
            // second copy.
            if (fragment == null) {
                fragment = new NetworkErrorFragment();
                transaction.add(R.id.fragment_container, fragment, MainActivity.NetworkErrorFragmentTagKey);
            }
            // This fragment is hidden rather than removed, so its WebView and page state survive
            // behind the error screen.
            transaction
                    .hide(this)
                    .show(fragment)
                    .commit();
        } else {
            // The flag is static, so a later onResume on any instance of this fragment will show
            // the error.
            shouldShowNetworkError = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentVisible = false;
        // Lets the page react to the app pausing; the try/catch keeps pages without window.onPause
        // from throwing.
        if (webView != null) webView.evaluateJavascript("try{window.onPause()}catch(error){}", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentVisible = true;
        if (webView != null)
            webView.evaluateJavascript("try{window.onResume()}catch(error){}", null);
        // Replays a network error requested while the fragment could not commit a transaction.
        if (shouldShowNetworkError) {
            shouldShowNetworkError = false;
            showNetworkError();
        }
    }

    private void showDevLog(String message) {
    }

    private File createImageFile() throws IOException {
        // Names look like img_yyyyMMdd_HHmmss_ followed by the random suffix that createTempFile
        // adds, so two captures in the same second still get different files.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates an empty .jpg in the shared public Pictures folder for the camera to fill; an
        // IOException propagates to onShowFileChooser.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public void setGoogleData(String data) {
        // JSONObject.quote turns the data into a quoted, escaped JavaScript string literal, so the
        // page's window.setGoogleData receives it as one string argument.
        String jsCode = "try{" + String.format("window.setGoogleData(%s)", JSONObject.quote(data)) + "}catch(error){}";
        webView.evaluateJavascript(jsCode, null);
    }
}
