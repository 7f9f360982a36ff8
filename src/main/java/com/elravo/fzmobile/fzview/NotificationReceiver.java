/*
 * Handles push broadcasts for FzView and turns the ones sent by funzay into an HTML snippet shown
 * on the hidden web view. The body comes from fzmessage or alert, with an optional red title, a
 * click script that runs an installed app or opens a URL and then hides the notification by a hash
 * id, and an optional inline icon. The icon is read from an app resource, shrunk, and embedded as
 * a base64 PNG. The finished HTML is escaped for a single-quoted JavaScript string and passed to
 * Notification.notifyCustom through the hidden controller.
 */
package com.elravo.fzmobile.fzview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.elravo.fzmobile.utils.PackageUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Internal. BroadcastReceiver for handling GCM push notifications. Should not be used directly in client code.
 */
class NotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "FzBroadcastReceiver";

    /**
     * The loop in encodeResourceImage keeps halving the image while both sides are larger than
     * this many pixels.
     */
    private static final int MAX_PREVIEW_SIZE = 20;

    final FzView view;

    NotificationReceiver(FzView view)
    {
        super();
        this.view = view;
    }

    private static String toJsStringContent(String value)
    {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'')
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
            {
                sb.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String encodeResourceImage(String res, Context context)
    {
        // The result stays empty when the scheme is not res or when any step fails, and onReceive
        // then leaves out the icon.
        String data = "";
        // this can only process uri in format res://<host>/drawable/resource_file_name
        Uri uri = Uri.parse(res);
        if ("res".equalsIgnoreCase(uri.getScheme()))
        {
            try
            {
                List<String> parts = uri.getPathSegments();
                String resName = parts.get(1);
                String resType = parts.get(0);
                
                // first, we check the dimensions of the image pretty fast
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are decoded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(view.getResources(),
                        view.getResources().getIdentifier(resName, resType, context.getPackageName()), options); //$NON-NLS-1$
                
                // Calculate inSampleSize
                int inSampleSize = 1;
                int height = options.outHeight / inSampleSize;
                int width = options.outWidth / inSampleSize;
                // The factor keeps doubling until either side is 20 or less. An 80x60 image goes
                // through 40x30 and stops at 20x15 with factor 4.
                while (width > MAX_PREVIEW_SIZE && height > MAX_PREVIEW_SIZE) {
                    inSampleSize *= 2;
                    width = options.outWidth / inSampleSize;
                    height = options.outHeight / inSampleSize;
                }
                
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The decode uses half the factor found above, so the 80x60 image is decoded at
                // factor 2, giving 40x30. An image already at or below 20 pixels on a side gives
                // 0, which BitmapFactory treats like 1.
                options.inSampleSize = inSampleSize / 2;
             
                Bitmap bmp = BitmapFactory.decodeResource(view.getResources(), view.getResources().getIdentifier(resName, resType, context.getPackageName()),
                        options);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                // PNG is lossless, so Bitmap.compress ignores the quality value 87.
                bmp.compress(Bitmap.CompressFormat.PNG, 87, baos);
                byte [] byte_arr = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks, and removing them keeps the data URI on one
                // line.
                data = Base64.encodeToString(byte_arr, Base64.DEFAULT).replace("\n", ""); //$NON-NLS-1$
            }
            catch (Exception ee)
            {
                // error resources retrieving here - an invalid resource is provided
                ee.printStackTrace();
            }
        }
        return data;
    }

    public IntentFilter createFilter()
    {
        // The filter matches only the push receive action.
        String pkg = this.view.getContext().getPackageName();
        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE"); //$NON-NLS-1$
        // The package name is added as a category, so only messages addressed to this app match.
        // The priority of 10 orders this receiver among other matching receivers.
        intentFilter.setPriority(10);

        // only receive messages addressed to this package
        intentFilter.addCategory(pkg);
        return intentFilter;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String noticationText = ""; //$NON-NLS-1$
        StringBuilder checkSum = new StringBuilder();
        Log.v(TAG, "onReceive: " + intent.getAction());
        // A broadcast passes this check when it carries a message_type extra or comes from sender
        // funzay. Text is built below only for funzay messages with an fzmessage or alert extra.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && //$NON-NLS-1$
                (intent.hasExtra("message_type") || (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender"))))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        {
            // step one: construct notification string.
            // it is only present if fzmessage or alert is included and sender == funzay
            if ((intent.hasExtra("fzmessage") || intent.hasExtra("alert")) && intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            {
                // first is the body
                String body = intent.hasExtra("fzmessage") ? intent.getStringExtra("fzmessage") //$NON-NLS-1$ //$NON-NLS-2$
                        : (intent.hasExtra("alert") ? intent.getStringExtra("alert") : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                
                // The id is the hash of the body followed by the title, taken before any markup is
                // added. A missing title is appended as the text null.
                checkSum.append(body);
                // if title is provided we add it red way before message
                if (intent.hasExtra("title")) //$NON-NLS-1$
                {
                    // The title goes in a red span ahead of the body.
                    body = "<span style=\"color:red\">" + intent.getStringExtra("title") + "</span> " + body; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                checkSum.append(intent.getStringExtra("title")); //$NON-NLS-1$
                
                // handle link for a notification. Link and Package name are optional
                // only package_name or url has a sense here
                if (intent.hasExtra("package_name") && PackageUtils.isInstalled(this.view.getContext(), intent.getStringExtra("package_name"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                {
                    // package_name is tried first; when it is missing or the app is not installed,
                    // the url branch is used instead. Both scripts then hide the notification
                    // using the checksum hash computed above.
                    body += "<script>" + //$NON-NLS-1$
                    "document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {" + //$NON-NLS-1$
                    "FzClient.runApp(\"" + toJsStringContent(intent.getStringExtra("package_name")) + "\");" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "FzClient.hideNotificationById(" + checkSum.toString().hashCode() + ");" + //$NON-NLS-1$ //$NON-NLS-2$
                    "});" + //$NON-NLS-1$
                            "</script>"; //$NON-NLS-1$
                }
                else if (intent.hasExtra("url")) // if url - we open it as url //$NON-NLS-1$
                {
                    // toJsStringContent keeps the URL from breaking out of the double-quoted
                    // JavaScript argument.
                    body += "<script>" + //$NON-NLS-1$
                    "document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {" + //$NON-NLS-1$
                    "FzClient.openURL(\"" + toJsStringContent(intent.getStringExtra("url")) + "\");" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "FzClient.hideNotificationById(" + checkSum.toString().hashCode() + ");" + //$NON-NLS-1$ //$NON-NLS-2$
                    "});" + //$NON-NLS-1$
                            "</script>"; //$NON-NLS-1$
                }
                // if an image is provided - we prepend it as an icon
                if (intent.hasExtra("img_uri")) //$NON-NLS-1$
                {
                    // An icon that fails to load leaves the body without an icon.
                    String data = this.encodeResourceImage(intent.getStringExtra("img_uri"), context); //$NON-NLS-1$
                    // The icon span is placed before the title and body, so it appears first.
                    if (!TextUtils.isEmpty(data))
                    {
                        String style = "<span style=\"background:url(data:image/png;base64,"+ //$NON-NLS-1$
                                data +
                                ") no-repeat 0 center;position:relative;top:-3px;display:inline-block;margin:0 3px -10px 7px;width:20px;height:24px;background-size:20px auto;\"></span>"; //$NON-NLS-1$
                        body = style + body;
                    }
                }
                // noticationText stays empty for broadcasts that pass the outer check but have no
                // funzay text, so nothing is shown for them.
                noticationText = body;
            }
            // Backslashes are doubled before quotes are escaped; in the other order, it's would
            // turn into it\'s and then into it\\'s, which breaks the string. The escapes already
            // added by toJsStringContent survive this, because the JavaScript parser undoes the
            // doubling. The script starts with a semicolon so it runs as a separate statement.
            if (!TextUtils.isEmpty(noticationText))
            {
                // escape the text for the single-quoted javascript string
                String escapedText = noticationText.replace("\\", "\\\\").replace("'", "\\'") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        .replace("\n", "\\n").replace("\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                // full content of push notification is setup in javascript
                view.getControllerHidden().runScript(";Notification.notifyCustom('" + escapedText + "');"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
}
