/*
 * Loads an organisation-specific contact page into an embedded WebView and handles what that page
 * asks of the app. onCreateView binds the views, then onActivityCreated picks the URL from session
 * data, configures the WebView, installs the download listener and both clients, and starts the
 * load. The chrome client grants media permissions only to the contact page's own origin and
 * builds a camera-or-gallery chooser for file inputs. The pending chooser callback is kept in
 * file_path, and the camera output path in cam_file_data, until onActivityResult answers and
 * clears the callback. The page client sends messaging-app links and non-web schemes out of the
 * WebView and cancels loads on SSL errors.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactUsFragment extends Fragment {

    /**
     * The page host; it is reused by the link handler to return to the contact page after an
     * external link is opened.
     */
    private WebView aboutText;
    /**
     * Set once in onActivityCreated; isContactUsOrigin and the link handler both read it, so it
     * must be assigned before the load starts.
     */
    private String contactUsUrl;
    private ProgressBar mProgressBar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_fragment2, container, false);
        aboutText = (WebView) v.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.webview_progress_bar);
        return v;
    }


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SessionUtility sessionUtility = SessionUtility.getInstance(getActivity());

        // The URL depends on the platform type: for example, a contactus value of "url" uses the
        // organisation's faqsURL, any other value uses the org domain plus "/contactus?mobile",
        // and the non-course branch builds a static page path from the org alias.
        if (sessionUtility.isCoursePlatform()) {
            String contactUsType = sessionUtility.getOrganizationInfoByString("contactus");

            if (contactUsType.equalsIgnoreCase("url")) {
                contactUsUrl = sessionUtility.getOrganizationInfoByString("faqsURL");
            } else {
                contactUsUrl = "https://" + ApplicationLevel.getInstance().getOrgDomain() + "/contactus?mobile";
            }
        } else {
            contactUsUrl = "https://s3-ap-southeast-1.amazonaws.com/example-static/pages/"
                    + sessionUtility.getOrgAlias() + "/contactus.html";
        }


        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");

        // The settings enable JavaScript, DOM storage and file access so that the page's forms and
        // scripts can run, and the cache is bypassed so each visit fetches the page again.
        WebSettings webSettings = aboutText.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A fixed desktop browser user-agent string is sent instead of the WebView default.
        webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");

        // Mixed content is allowed on API 21 and up so that http resources inside an https page
        // still load.
        if (Build.VERSION.SDK_INT >= 21)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // Hardware layers are used on API 21 and up; older versions fall back to software
        // rendering.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            aboutText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            aboutText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Downloads are not handled in the WebView; each download URL is handed to an external
        // ACTION_VIEW activity.
        aboutText.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        });

        aboutText.setWebViewClient(new DisPlayWebPageActivityClient());

        aboutText.setWebChromeClient(new myWebChromeClient());

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted per WebView on API 21 and up, so embedded widgets on
        // the page can keep their sessions.
        if (Build.VERSION.SDK_INT >= 21)
            cm.setAcceptThirdPartyCookies(aboutText, true);

        aboutText.loadUrl(contactUsUrl);

        // loadUrl returns before the page has loaded, so the bar is hidden right away rather than
        // when loading finishes.
        mProgressBar.setVisibility(View.GONE);
    }

    private class myWebChromeClient extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requests whose origin differs from the contact URL's scheme, host and port are
            // denied; below API 21 the request is left unanswered.
            if (Build.VERSION.SDK_INT >= 21) {
                if (isContactUsOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // file_permission() runs first, so a missing permission triggers a request and the
            // chooser is declined; returning false tells WebView no chooser was shown, and the
            // user has to open the input again after granting.
            if (!file_permission() || Build.VERSION.SDK_INT < 21) {
                return false;
            }
            // WebView expects each callback to be answered once, so an earlier pending callback is
            // cancelled with null before the new one is stored.
            if (file_path != null) {
                file_path.onReceiveValue(null);
            }
            file_path = filePathCallback;

            boolean includeVideo = false;
            // Check the accept parameter to decide whether a video capture intent is offered.
            paramCheck:
            for (String acceptTypes : fileChooserParams.getAcceptTypes()) {
                // Split the value at the commas if there are any.
                String[] splitTypes = acceptTypes.split(", ?+");
                for (String acceptType : splitTypes) {

                    switch (acceptType) {
                        case "*/*":
                            includeVideo = true;
                            break paramCheck;
                        case "video/*":
                            includeVideo = true;
                            break;
                    }
                }
            }
            if (fileChooserParams.getAcceptTypes().length == 0) {   //no `accept` parameter was specified, allow video too
                includeVideo = true;
            }

            // The photo intent survives only when a camera app resolves and a temp file is
            // created; with a failed file it is dropped.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = create_image();
                    takePictureIntent.putExtra("PhotoPath", cam_file_data);
                } catch (IOException ex) {
                }
                if (photoFile != null) {
                    cam_file_data = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    cam_file_data = null;
                    takePictureIntent = null;
                }
            }

            Intent takeVideoIntent = null;
            if (includeVideo) {
                // cam_file_data is reassigned in this branch, so it holds the video file's path
                // whenever a video file is created here.
                Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (videoCaptureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    // Create the File where the video should go
                    File videoFile = null;
                    try {
                        videoFile = create_video();
                    } catch (IOException ex) {
                    }

                    // Continue only if the File was successfully created
                    if (videoFile != null) {
                        cam_file_data = "file:" + videoFile.getAbsolutePath();
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                        takeVideoIntent = videoCaptureIntent;
                    } else {
                        cam_file_data = null;
                    }
                } else {
                    // When no activity resolves video capture, the intent is still offered, but
                    // without an output file.
                    takeVideoIntent = videoCaptureIntent;
                }
            }

            // The base intent picks images from any openable source and permits selecting several;
            // the capture intents are added as extra choices in the chooser.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            Intent[] intentArray;
            if (takePictureIntent != null && takeVideoIntent != null) {
                intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
            } else if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else if (takeVideoIntent != null) {
                intentArray = new Intent[]{takeVideoIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // The result returns to onActivityResult under file_req_code, where file_path is
            // answered.
            startActivityForResult(chooserIntent, file_req_code);
            return true;
        }
    }

    private String cam_file_data = null;        // for storing camera file information
    /**
     * The request code that onActivityResult matches against; other request codes are ignored
     * there.
     */
    private final static int file_req_code = 1;
    private ValueCallback<Uri[]> file_path;     // pending file chooser callback

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other requests, or arriving with no pending callback, are ignored.
        if (requestCode != file_req_code || file_path == null) {
            return;
        }
        // results stays null on cancel or failure, which WebView treats as no file chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // With no returned data the camera wrote to cam_file_data; a multi-select returns clip
            // data (three picked images give an array of three), and a single pick returns
            // getData().
            if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {
                if (cam_file_data != null) {
                    results = new Uri[]{Uri.parse(cam_file_data)};
                }
            } else if (intent.getClipData() != null) {
                int count = intent.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = intent.getClipData().getItemAt(i).getUri();
                }
            } else {
                results = new Uri[]{intent.getData()};
            }
        }
        // The callback is always answered and then cleared so that the next file input can open a
        // chooser.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    private boolean isContactUsOrigin(Uri origin) {
        if (origin == null || contactUsUrl == null) {
            return false;
        }
        Uri base = Uri.parse(contactUsUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    /**
     * createTempFile appends a unique suffix to the timestamped prefix, so two photos in the same
     * second still get different files; if getExternalFilesDir returns null, the default temp
     * directory is used.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Videos go into the same pictures directory as photos, with a ".3gp" suffix.
     */
    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String new_name = "file_" + file_name + "_";
        File sd_directory = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".3gp", sd_directory);
    }

    public boolean file_permission() {

        // On API 23 and up both storage and camera permission are needed; if either is missing,
        // both are requested with request code 1 and false is returned, while older versions
        // always return true.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            return false;
        } else {
            return true;
        }
    }

    private class DisPlayWebPageActivityClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // Messaging-app join links open externally; if no app can handle them the
                // exception is swallowed, and the contact page is reloaded either way.
                if (url.startsWith("whatsapp://") || url.startsWith("tg:join") || url.startsWith("tg://join")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app handles this link; stay on the contact page.
                    }
                    aboutText.loadUrl(contactUsUrl);
                } else {
                    // Any other non-http(s) scheme is handed to Utility.openInApp instead of the
                    // WebView.
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        Utility.openInApp(getActivity(), url);
                        return true;
                    }
                    view.loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error shows a short toast; the page itself is left as the WebView shows it.
            Toast.makeText(getContext(),
                    ApplicationLevel.getInstance().getSpString(R.string.webview_error, "webview_error"),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load, so pages with certificate errors are never shown.
            handler.cancel();
        }

    }

}
