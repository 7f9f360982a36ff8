/*
 * Serves as the JavaScript bridge for the app's web views: every @JavascriptInterface method can
 * be called from page script, and the rest of the class supports those calls. Simple calls forward
 * straight to FzView's observable or its other controllers. The JSON command(String) entry point
 * sends named commands to private handlers, and those handlers reply by running a callback in this
 * controller's own web view through executeJs. Bridge calls do not arrive on the UI thread, so any
 * work on views is posted through FzView.postToView. shareData copies or decodes an image into a
 * private file on a background task and then opens the share chooser.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.HtmlTemplates;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * executeJs finds its target through getWebViewId(), so each controller instance sends replies
 * into the web view that id names, even when another controller's bridge triggered the reply.
 */
abstract class BaseFzViewController extends FzViewController {
    /**
     * Every group may be empty and canOpenUrl uses find() rather than matches(), so any string
     * that contains a dot passes; "com.x.y" passes and "nodot" fails.
     */
    private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
    /**
     * Base name of the private file that holds a shared image; an extension is added per source,
     * and a later share with the same extension overwrites the file.
     */
    private static final String SHARE_DATA_TEMP_FILE = "SharedImage";

    private static final Pattern pathPattern = Pattern.compile(JAVA_PATH_PATTERN_STR);
    /**
     * Values of the "method" key that command(String, JSONArray) compares exactly; any other name
     * is logged at FINE and otherwise ignored.
     */
    public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
    public static final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
    public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
    public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
    public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";
    /**
     * Keys of the object given to command(String), for example
     * {"method":"persistentStorageGet","params":["key","cb"]}.
     */
    public static final String COMMAND_PARAMS = "params";
    public static final String COMMAND_METHOD_NAME = "method";
    public static final String COMMAND_LOAD_EVENT = "loadEvent";

    public BaseFzViewController(FzView fzView) {
        super(fzView);
    }

    final Logger logger = Logger.getLogger("BaseFzViewController");

    @JavascriptInterface
    public void runApp(final String appName) {
        try {
            logger.log(Level.FINE, "runAp " + appName);
            Context context = getContext();
            Intent launchApp = context.getPackageManager()
                    .getLaunchIntentForPackage(appName);
            context.startActivity(launchApp);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", e);
        }
    }

    @JavascriptInterface
    public void setResource(final String resourceType, final int amount) {
        // Hands the reward type and amount unchanged to the observable's onUserReward.
        logger.log(Level.FINE, "setResourceString" + resourceType + amount);
        getFzView().getObservable().onUserReward(resourceType, amount);
    }

    @JavascriptInterface
    public void showWelcome() {
        // The relative path is resolved against the service host in showNotification.
        this.showNotification("/notifications/welcome");
    }

    @JavascriptInterface
    public void persistentStorageSet(final String key, final String data) {
        logger.log(Level.WARNING, "persistentStorageSet " + key);
        IoHelper.setProperty(getFzView().getContext(), key, data);
    }

    @JavascriptInterface
    public void closeFunzay() {
        getFzView().postToView(new Runnable() {
            @Override
            public void run() {
                try {
                    JSWebView webView = getFzView().getWebViewMain();
                    if (webView.getVisibility() == View.VISIBLE) {
                        getFzView().getControllerMain().hideFunzai();
                        logger.log(Level.FINE, "closeFunzay");
                        getFzView().getObservable().onHide();
                    }
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Some error at BaseFzViewController.closeFunzay", e);
                }
            }
        });
    }

    /**
     * params[0] is a URL relative to FzView.getHost() and params[1] is the name of a callback that
     * is passed on to showEvent; for a host ending "/app/", "events/1" becomes ".../app/events/1".
     */
    private void loadEvent(final JSONArray params) {
        try {

            String url = params.getString(0);
            String callback = params.getString(1);
            URI uri = getFzView().getHost().resolve(url);
            getFzView().getControllerEvent().showEvent(uri.toString(), callback);
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "BaseFzViewController.loadEvent unexpected exception", e);
        }
    }

    /**
     * params[0] is the key and params[1] the callback name; a missing key yields the text "null",
     * so the callback receives the string 'null' and not a JS null.
     */
    private void persistentStorageGet(final JSONArray params) {
        try {
            String key = params.getString(0);
            String res = IoHelper.getProperty(getFzView().getContext(), key, "null");
            // Backslashes are escaped first, otherwise the backslashes added before quotes would
            // be doubled again; the value a'b\ becomes a\'b\\ inside the single-quoted literal.
            res = res.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            // The leading semicolon ends any earlier statement, so the output reads as
            // ;cb('value');
            executeJs(";" + params.getString(1) + "('" + res + "');");
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception", e);
        }
    }

    /**
     * Same reply path as persistentStorageGet, but the key is always "supportExtra" and the
     * callback name is params[0].
     */
    private void supportExtraGet(final JSONArray params) {
        try {
            String res = IoHelper.getProperty(getFzView().getContext(), "supportExtra", "null");
            res = res.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            executeJs(";" + params.getString(0) + "('" + res + "');");
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.supportExtraGet unexpected json exception", e);
        }
    }

    /**
     * params[0] is an array of package names and params[1] a callback; the callback receives an
     * object that maps each name to true only when a launcher activity belongs to that package.
     */
    private void canOpenUrl(final JSONArray params) {
        JSONArray args;
        try {
            args = params.getJSONArray(0);

            JSONObject result_openurl = new JSONObject();
            for (int i=0; i<args.length();i++) {
                String pack = args.getString(i);
                if (pathPattern.matcher(pack).find()) {
                    final Intent main = new Intent(Intent.ACTION_MAIN, null);
                    main.addCategory(Intent.CATEGORY_LAUNCHER);

                    PackageManager manager = getContext().getPackageManager();
                    // The launcher activity list is queried again for each name that passes the
                    // pattern.
                    List<ResolveInfo> apps = manager.queryIntentActivities(main, 0);

                    // Starts as false and is set true on any match, so a name without a launcher
                    // activity still appears in the result.
                    result_openurl.put(pack, false);

                    for (ResolveInfo info : apps) {
                        if (info.activityInfo.packageName.equals(pack)) {
                            result_openurl.put(pack, true);
                        }
                    }
                } else {
                    result_openurl.put(pack, false);
                }
            }
            String result_str = result_openurl.toString();
            // JSONObject.toString writes "/" as "\/", and this turns it back into a plain slash.
            result_str = result_str.replace("\\/", "/");
            // Only the arguments are inserted, so the output is
            // ;cb({"com.x.y":true,"nodot":false}); for that input.
            result_str = MessageFormat.format(";{0}({1});", params.getString(1) , result_str);
            executeJs(result_str);

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception", e);
        }
    }

    /**
     * Runs params[0] as script in the main controller's web view, not in this controller's.
     */
    private void executeJSInMainWebView(final JSONArray params) {
        executeJsInWebView(params, getFzView().getControllerMain());
    }

    private void executeJsInHiddenWebView(final JSONArray params) {
        executeJsInWebView(params, getFzView().getControllerHidden());
    }

    @JavascriptInterface
    public void command(String rawJsonCmd) {
        try {
            JSONObject commandStruct = new JSONObject(rawJsonCmd);
            String cmdName = commandStruct.getString(COMMAND_METHOD_NAME);
            JSONArray params = commandStruct.getJSONArray(COMMAND_PARAMS);
            command(cmdName, params);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Invalid command: " + rawJsonCmd, e);
        }
    }
    /**
     * Protected dispatcher; each handler catches its own JSON errors, so a bad params array never
     * reaches the caller.
     */
    protected void command(String cmdName, final JSONArray params) {
        logger.log(Level.FINE, "command: calling method " + cmdName);
        if (cmdName.equals(COMMAND_PERSISTENT_STORAGE_GET)) {
            persistentStorageGet(params);
        } else
        if (cmdName.equals(COMMAND_SUPPORT_EXTRA_GET)) {
            supportExtraGet(params);
        } else
        if (cmdName.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV)) {
            executeJsInHiddenWebView(params);
        } else
        if (cmdName.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV)) {
            executeJSInMainWebView(params);
        } else
        if (cmdName.equals(COMMAND_CAN_OPEN_URL)) {
            canOpenUrl(params);
        } else
        if (cmdName.equals(COMMAND_LOAD_EVENT)) {
            loadEvent(params);
        }
    }

    /**
     * Posted because web view calls must run on the view thread; the view is found by id when the
     * task runs, and a RotatedWrapper is unwrapped to its JSWebView delegate.
     */
    protected void executeJs(final String jsCode) {
        getFzView().postToView(new Runnable() {
            @Override
            public void run() {
                View cur = getFzView().findViewById(getWebViewId());
                JSWebView curDelegate;
                if (cur instanceof RotatedWrapper) {
                    RotatedWrapper rot = (RotatedWrapper) cur;
                    curDelegate = rot.getDelegate();
                } else {
                    curDelegate = (JSWebView) cur;
                }
                curDelegate.executeJs(jsCode);

            }
        });
    }

    /**
     * The script runs through the given controller's executeJs, so it goes into the web view that
     * controller's getWebViewId() names.
     */
    protected void executeJsInWebView(final JSONArray params, final BaseFzViewController controller) {
        try {
            String js = params.getString(0);
            controller.executeJs(js);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception", e);
        }
    }
    protected Context getContext() {
        return getFzView().getContext();
    }

    /**
     * Builds "?density=<dpi>&comeFrom=game<from>#<location>" and resolves it against the service
     * host; a null from gives "comeFrom=game", and dpi 480 with from "x" gives
     * "?density=480&comeFrom=gamex#...".
     */
    URI getMainViewUri(Constants.Location location, String from) throws RemoteException, URISyntaxException {
        URI uri = new URI(getFzView().getFzService().getHost());
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        from = from == null? "": from;
        return uri.resolve(MessageFormat.format("?density={0}&comeFrom=game{1}#{2}", metrics.densityDpi, from, location));
    }

    @JavascriptInterface
    public void getUserData(String data) {
        logger.log(Level.FINE, "Base user data: " + data);
        getFzView().getObservable().onUserData(data);
    }

    @JavascriptInterface
    public int getWebviewHeight() {
        return getFzView().getHeightMeasured();
    }

    @JavascriptInterface
    public int getWebviewWidth() {
        return getFzView().getWidthMeasured();
    }

    @JavascriptInterface
    public void openURL(final String url) {
       logger.log(Level.FINE, "openURL");
       try {
           Intent browserIntent = new Intent(Intent.ACTION_VIEW);
           browserIntent.setData(Uri.parse(url));
           getContext().startActivity(browserIntent);
       } catch (RuntimeException e) {
           logger.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", e);
       }
    }

    @JavascriptInterface
    public void shareData(final String body) {
        shareData(body, null, null);
    }

    @JavascriptInterface
    public void shareData(final String body, final String imgUri) {
        shareData(body, imgUri, null);
    }

    @JavascriptInterface
    public void showFunzay(String from, String comeFrom) {
        Constants.Location location = new Constants.Location(from);
        getFzView().showFunzay(location, comeFrom);
    }

    @JavascriptInterface
    public void showFunzay() {
        showFunzay("", null);
    }

    @JavascriptInterface
    public void showFunzay(String from) {
        showFunzay(from, null);
    }

    @JavascriptInterface
    public void onJsMessage(final String message) {
        logger.log(Level.FINE, "JsMessage: " + message);
        getFzView().getController().onJsMessage(getClass().getName(), message);
    }

    @JavascriptInterface
    public void onEventsCountChange(int events) {
        logger.log(Level.FINE, "Events count changed: " + events);
        IoHelper.setProperty(getContext(), "events_number", Integer.toString(events));
        getFzView().getObservable().onEventsCountChange(events);
    }

    @JavascriptInterface
    public void showErrorPage(final String description) {
        Resources resources = getWebView().getResources();
        int retryResId = resources.getIdentifier("funzay_retry_button","string",getContext().getPackageName());
        int backToGameResId =resources.getIdentifier("funzay_bucktogame_button","string",getContext().getPackageName());
        final String html = HtmlTemplates.errorHtml()
                .replace("ERROR_MESSAGE", TextUtils.htmlEncode(description))
                .replace("RETRY", getContext().getResources().getString(retryResId))
                .replace("BACK_TO_GAME", getContext().getResources().getString(backToGameResId));

        getFzView().postToView(new Runnable() {
            @Override
            public void run() {
                JSWebView webView = getFzView().getWebViewMain();
                // If the main web view is hidden it is made visible and resumed before the error
                // page loads into it.
                if (webView.getVisibility() != View.VISIBLE) {
                   webView.setVisibility(View.VISIBLE);
                   getFzView().getControllerMain().resumeWebView();
                }
                webView.loadDataWithRoot(html);
                // After the error page loads, the main controller is registered again as
                // "FzClient" on the main web view.
                webView.addJavascriptInterface(getFzView().getControllerMain(), "FzClient");
            }
        });

    }

    @JavascriptInterface
    public void queueNotification(String message) {
        getFzView().getControllerNotification().showNotification(message);
        logger.log(Level.WARNING, "queueNotification");
    }

    @JavascriptInterface
    public void retry() {
        getFzView().getControllerMain().retry();
    }

    @JavascriptInterface
    public void onLoadingClose() {
        getFzView().getControllerLoading().onLoadingClose();
    }

    @JavascriptInterface
    public void showNotification(final String url) {
        try {

            URI uri = new URI(getFzView().getFzService().getHost()).resolve(url);
            getFzView().getControllerNotification().addNotificationToQueue(uri);
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification", e);
        }
    }

    @JavascriptInterface
    public void shareData(final String body, final String imgUri, final String callback) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // A null, empty or scheme-less value such as "img.png" gives a text-only share.
        if (imgUri == null || imgUri.length() == 0 || Uri.parse(imgUri).getScheme() == null){
            intent.setType("text/plain");
        } else {
            Uri imgData = Uri.parse(imgUri);
            AsyncTask<Intent, Void, Intent> mAsyncTask = new AsyncTask<Intent, Void, Intent>() {

                @Override
                protected Intent doInBackground(Intent... params) {
                    Uri filePath = null;
                    Intent curIntent = params[0];
                    String fileName = SHARE_DATA_TEMP_FILE;
                    // The "http" prefix also matches https; the file extension is guessed from the
                    // URL by MimeTypeMap.
                    if ((imgData.getScheme().startsWith("http")) || (imgData.getScheme().startsWith("ftp"))){
                            fileName += "." + MimeTypeMap.getFileExtensionFromUrl(imgData.toString());
                            try (InputStream in = new URL(imgData.toString()).openStream();
                                 FileOutputStream out = getContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                IOUtils.copy(in, out);
                                // filePath is set only after the copy succeeds, so any exception
                                // leaves it null and the share falls back to text.
                                filePath = SharedImageProvider.getUri(getContext(), fileName);
                            } catch (FileNotFoundException e) {
                                logger.log(Level.SEVERE, "File not found " + fileName);
                                e.printStackTrace();
                            } catch (MalformedURLException e) {
                                logger.log(Level.SEVERE, "Bad url format " + imgData);
                                e.printStackTrace();
                            } catch (IOException e) {
                                logger.log(Level.SEVERE, "I/O Error on get data from url " + imgData);
                                e.printStackTrace();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Some error on get data from url " + imgData);
                                e.printStackTrace();
                            }
                        } else
                        if (imgData.getScheme().equals("data")) {
                            try {
                                // split "data:<type>/<subtype>;base64,<payload>" into mime type and payload
                                String[] parce = imgData.toString().replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%").split("#%#%#%");
                                MimeTypeMap map = MimeTypeMap.getSingleton();
                                // A mime type of "image/png" gives the extension "png" and the
                                // file name "SharedImage.png".
                                String ext = map.getExtensionFromMimeType(parce[0]);
                                fileName += "." + ext;

                                byte[] decodedString = Base64.decode(parce[1], Base64.DEFAULT);
                                try (InputStream in = new ByteArrayInputStream(decodedString);
                                     FileOutputStream out = getContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                    IOUtils.copy(in, out);
                                }
                                // The provider URI is built only after the try-with-resources has
                                // closed the output stream.
                                filePath = SharedImageProvider.getUri(getContext(), fileName);
                            } catch (FileNotFoundException e) {
                                logger.log(Level.SEVERE, "File not found " + fileName);
                                e.printStackTrace();
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Some error on get data from base64string " + imgData);
                                e.printStackTrace();
                            }
                        }
                    // The read-permission flag lets the receiving app open the provider URI.
                    if (filePath != null) {
                        curIntent.putExtra(Intent.EXTRA_STREAM, filePath);
                        curIntent.setType("image/*");
                        curIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // without the image, the text alone is shared
                        curIntent.setType("text/plain");
                    }
                    return curIntent;
                }

                @Override
                protected void onPostExecute(Intent intent) {
                    // The callback runs in the hidden web view before the chooser opens, whether
                    // or not the image was attached.
                    if (callback != null && callback.length() > 0) {
                        getFzView().getControllerHidden().executeJs(callback);
                    }
                    Resources resources = getContext().getResources();
                    int resId = resources.getIdentifier("funzay_share_title","string",getContext().getPackageName());
                    getContext().startActivity(Intent.createChooser(intent, getContext().getString(resId)));
                }

            };
            // The intent is passed to the task as params[0], and return skips the synchronous
            // chooser below.
            mAsyncTask.execute(intent);

            return;
        }

        // Text-only path: the chooser opens at once on the calling thread, with its title looked
        // up by resource name.
        Resources resources = getContext().getResources();
        int resId = resources.getIdentifier("funzay_share_title","string",getContext().getPackageName());
        getContext().startActivity(Intent.createChooser(intent, getContext().getString(resId)));
    }

}
