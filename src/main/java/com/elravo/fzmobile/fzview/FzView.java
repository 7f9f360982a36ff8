/*
 * Hosts the SDK's web views in one full-size FrameLayout and connects them to their controllers
 * and to FzService. From bottom to top the stack is the hidden, event and main web views, then a
 * wrapper holding the loading web view and a progress spinner, then the notification web view.
 * Controllers reach the views and the service through package-private fields and getters.
 * Attaching binds FzService and registers the push receiver, and detaching undoes both and marks
 * the view as not alive. Page loads always go through a ShowFunzaiTask posted to the UI thread,
 * and the main and loading views can be swapped for rotation wrappers once.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Build;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This view hosts the SDK web views.
 */
public final class FzView extends FrameLayout
{
    /**
     * Name of the JavaScript object that the notification scripts built by NotificationReceiver
     * call, as in FzClient.runApp and FzClient.openURL.
     */
    public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

    /**
     * These three values are the same as View's layer type constants and are passed straight to
     * setLayerType.
     */
    public static final int LAYER_TYPE_HARDWARE = 2;

    public static final int LAYER_TYPE_NONE = 0;

    public static final int LAYER_TYPE_SOFTWARE = 1;

    /**
     * Created only outside edit mode, registered in onAttachedToWindow and unregistered in
     * onDetachedFromWindow.
     */
    private NotificationReceiver notificationReceiver;

    /**
     * Flag identifies that this component has not been destroyed.
     */
    private volatile boolean alive = true;

    /**
     * Connection to FzService, bound while this view is attached.
     */
    private ServiceConnection serviceConnection = new FzViewServiceConnection(this);

    /**
     * Flag indicates that the web views are already wrapped for rotation.
     */
    private boolean rotatable = false;

    volatile String baseUrl;

    volatile Location currentLocation = null;

    /**
     * Reference to the bound FzService.
     */
    volatile FzServiceInterface fzService;

    /**
     * The component responsible for launching notification page.
     */
    ControllerNotification controllerNotification;

    volatile Location location;

    /**
     * Like the other view controllers, it is created only outside edit mode and stays null in the
     * layout editor. It listens to webViewMain and receives activity results.
     */
    MainFzViewController controllerMain;

    /**
     * This webview is for displaying notifications.
     */
    JSWebView webViewNotification;

    JSWebView webViewEvent;

    HiddenFzViewController controllerHidden;

    EventViewController controllerEvent;

    private ProgressBar progressLoading;

    final Logger logger = Logger.getLogger(getClass().getSimpleName());

    /**
     * Copied from the measured size on every layout pass; volatile so a read from another thread
     * sees the last layout.
     */
    private volatile int heightMeasured = 0;

    private volatile int widthMeasured = 0;

    FzObservableImpl observable = new FzObservableImpl();

    /**
     * Holding the loading web view and the spinner together lets one visibility change show or
     * hide both.
     */
    private FrameLayout loadingWrapper;

    LoadingFzViewController controllerLoading;

    /**
     * Unlike the view controllers, this one is created even in edit mode, so getController never
     * returns null after construction.
     */
    private FzController controller;

    /**
     * This webview is for displaying the loading screen.
     */
    JSWebView webViewLoading;

    JSWebView webViewHidden;

    /**
     * This webview is for displaying the main content.
     */
    JSWebView webViewMain;

    /**
     * Handed to the service by registerServiceListener.
     */
    private FzServiceListener.Stub serviceListener = new FzViewServiceListener(this);

    public FzView(Context context)
    {
        super(context);
        // Both constructors build the same view tree, so the view behaves alike whether it is
        // created in code or inflated from a layout.
        initViews();
    }

    public FzView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    /**
     * Requires fzService to be set, that is, the service must already be bound. A RemoteException
     * is only logged and leaves the listener unregistered.
     */
    final void registerServiceListener()
    {
        try
        {
            this.fzService.addListener(serviceListener);
        }
        catch (RemoteException e)
        {
            logger.log(Level.SEVERE, "RemoteException occured while addition of listener", e);
        }
    }

    final void restorePushToken()
    {
        // A token stored under push_token is passed to the controller and then removed, so each
        // stored token is delivered once. When nothing is stored, nothing happens.
        String token = IoHelper.getProperty(getContext(), "push_token", null);
        if (token != null)
        {
            getController().updatePushToken(token);
            IoHelper.removeProperty(getContext(), "push_token");
        }
    }

    /**
     * Replace all webviews to be able to rotate the Activity.
     */
    private void wrapWebViews()
    {
        // Only the main and loading web views are wrapped; the hidden, event and notification
        // views keep their places.
        View[] views = new View[] { this.getWebViewMain(), this.getWebViewLoading() };
        for (View v : views)
        {
            // skip views that are already wrapped
            if (v != null && !(v instanceof RotatedWrapper))
            {
                // remember focus
                boolean hasFocus = v.hasFocus();

                // The layout params, parent and index are read before removeView, because
                // afterwards the view no longer has a parent to ask.
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                ViewGroup vg = (ViewGroup) v.getParent();
                int index = vg.indexOfChild(v);
                vg.removeView(v);
                // The wrapper is put back later through a post, at the saved index and with the
                // saved focus, so the stacking order of the siblings stays the same.
                RotatedWrapper frameLayout = new RotatedWrapper(getContext(), (JSWebView) v);
                // The wrapper takes over the web view's id, so a lookup by that id now finds the
                // wrapper.
                frameLayout.setId(v.getId());
                frameLayout.setLayoutParams(lp);
                // restore view with returned old index
                this.post(new RestoreViewRunnable(this, vg, frameLayout, index, hasFocus));
            }
        }

        // use software layers for the wrapped web views
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Once this is set, setRotatable(true) does nothing more, so the views are never wrapped
        // twice.
        this.rotatable = true;
    }

    private void initViews()
    {
        // The controller is created before any view, so it exists even when the edit-mode branch
        // below is skipped.
        controller = new FzController(this);

        FrameLayout parent = new FrameLayout(getContext());
        // Each web view added later is drawn above the earlier ones, so the notification view ends
        // on top and the hidden view at the bottom.
        addView(parent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // hidden webview. For notification display and internal JS interface.
        webViewHidden = new JSWebView(getContext());
        // Every web view starts invisible. The loading web view is the exception: it stays visible
        // inside its wrapper, and the wrapper's own visibility hides it.
        webViewHidden.setVisibility(INVISIBLE);
        parent.addView(webViewHidden, params);

        webViewEvent = new JSWebView(getContext());
        webViewEvent.setVisibility(INVISIBLE);
        parent.addView(webViewEvent, params);

        // main content webview
        webViewMain = new JSWebView(getContext());
        webViewMain.setVisibility(INVISIBLE);
        parent.addView(webViewMain, params);

        // loading screen content webview
        loadingWrapper = new FrameLayout(getContext());
        loadingWrapper.setVisibility(INVISIBLE);
        parent.addView(loadingWrapper, params);

        webViewLoading = new JSWebView(getContext());
        loadingWrapper.addView(webViewLoading, params);

        this.progressLoading = new ProgressBar(getContext());
        FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressLayoutParams.gravity = Gravity.CENTER;
        loadingWrapper.addView(progressLoading, progressLayoutParams);

        // notification screen content webview
        this.webViewNotification = new JSWebView(getContext());
        this.webViewNotification.setVisibility(INVISIBLE);
        // Added last of all, so it is drawn above the main content and the loading screen.
        parent.addView(webViewNotification, params);

        // ids let the controllers find their web views, or the wrappers that stand in for them
        for (View webView : new View[] { webViewHidden, webViewEvent, webViewMain, webViewLoading, webViewNotification })
        {
            webView.setId(View.generateViewId());
        }

        // web views are not wrapped for rotation yet
        rotatable = false;

        // The layout editor has no controllers, service or receiver, so in edit mode only the bare
        // views are built.
        if (!isInEditMode())
        {
            // we can init everything that lives in Android SDK only then
            this.controllerEvent = new EventViewController(this);
            this.controllerMain = new MainFzViewController(this);
            this.controllerHidden = new HiddenFzViewController(this);
            this.controllerNotification = new ControllerNotification(this);
			this.controllerLoading = new LoadingFzViewController(this);

            // default settings for webviews:
            this.webViewEvent.setListener(controllerEvent);
            this.webViewMain.setListener(controllerMain);
            this.webViewHidden.setListener(controllerHidden);
            this.webViewNotification.setListener(controllerNotification);

            // onAttachedToWindow needs this receiver, and it exists only outside edit mode.
            notificationReceiver = new NotificationReceiver(this);

            // Goes through the override below, which also applies the software layer to every web
            // view that has been created.
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    final void runAfterLayout()
    {
        // Posting defers the runnable until the current UI pass has finished, which lets the
        // pending layout complete first.
        postToView(new AfterLayoutRunnable(this));
    }

    void load()
    {
        this.loadLocationWithData(null, null);
    }

    void loadLocation(Location name)
    {
        this.loadLocationWithData(name, null);
    }

    void loadLocationWithData(Location _name, String postData)
    {
        // A null location falls back to PAGE_EMPTY, so load() shows the empty page.
        Location name = _name == null ? Location.PAGE_EMPTY : _name;
        // Posting keeps page loading on the UI thread even when the caller runs on another thread.
        this.post(new ShowFunzaiTask(this, name, postData));
    }

    /**
     * Shows the SDK at the location; comeFrom tells the page where the player came from.
     */
    public void showFunzay(Location location, String comeFrom)
    {
        // comeFrom is passed on as the post data of the ShowFunzaiTask.
        this.loadLocationWithData(location, comeFrom);
    }

    void postToView(Runnable run)
    {
        this.post(run);
    }

    public void addObserver(FzObserver observer)
    {
        this.observable.addObserver(observer);
    }

    // ++++++++++++++< SUPPORT OBSERVER METHODS >+++++++++++++++
    public void addObserver(Object observer)
    {
        // A caller that passes something other than an FzObserver gets a ClassCastException here.
        this.addObserver((FzObserver) observer);
    }

    public FzController getController()
    {
        return this.controller;
    }

    /**
     * @return the controllerEvent
     */
    EventViewController getControllerEvent()
    {
        return controllerEvent;
    }

    /**
     * @return the controllerHidden
     */
    HiddenFzViewController getControllerHidden()
    {
        return controllerHidden;
    }

    /**
     * @return the controllerLoading
     */
    LoadingFzViewController getControllerLoading()
    {
        return controllerLoading;
    }

    /**
     * @return the controllerMain
     */
    MainFzViewController getControllerMain()
    {
        return controllerMain;
    }

    /**
     * @return the controllerNotification
     */
    ControllerNotification getControllerNotification()
    {
        return controllerNotification;
    }

    FzServiceInterface getFzService()
    {
        return fzService;
    }

    int getHeightMeasured()
    {
        return heightMeasured;
    }

    public URI getHost()
    {
        // Returns null when the service is not bound, the remote call fails or the host is not a
        // valid URI. The broad catch logs all three cases.
        URI uri = null;
        try
        {
            String host = fzService.getHost();
            uri = new URI(host);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.getHost", e);
        }
        return uri;
    }

    View getLoadingWrapper()
    {
        return loadingWrapper;
    }

    public FzObservableImpl getObservable()
    {
        return observable;
    }

    /**
     * @return the progressLoading
     */
    ProgressBar getProgressLoading()
    {
        return progressLoading;
    }

    /**
     * @return the webViewEvent
     */
    JSWebView getWebViewEvent()
    {
        return webViewEvent;
    }

    /**
     * @return the webViewHidden
     */
    JSWebView getWebViewHidden()
    {
        return webViewHidden;
    }

    /**
     * @return the webViewLoading
     */
    JSWebView getWebViewLoading()
    {
        return webViewLoading;
    }

    /**
     * @return the webViewMain
     */
    JSWebView getWebViewMain()
    {
        return webViewMain;
    }

    /**
     * @return the webViewNotification
     */
    JSWebView getWebViewNotification()
    {
        return webViewNotification;
    }

    int getWidthMeasured()
    {
        return widthMeasured;
    }

    public boolean isAlive()
    {
        return this.alive;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are forwarded only to the main controller.
        this.controllerMain.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Binding returns before the connection exists, so fzService can still be null right after
        // this; onPause and onResume check for that. The receiver accepts only broadcasts from
        // senders holding the given permission.
        if (!this.isInEditMode())
        {
            // bind to FzService
            this.getContext().bindService(new Intent(this.getContext(), FzService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);

            // register C2DM receiver for this activity only
            this.getContext().registerReceiver(notificationReceiver, notificationReceiver.createFilter(),
                    "com.google.android.c2dm.permission.SEND", null);
        }
    }

    /**
     * Release all allocated resources.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if (!this.isInEditMode())
        {
            // Cleared first, so code that checks isAlive stops before the service connection is
            // released.
            this.alive = false;
            this.getContext().unbindService(serviceConnection);

            try
            {
                this.getContext().unregisterReceiver(notificationReceiver);
            }
            catch (Exception ex)
            {
                // it is truly okay if we do not have receiver attached here
            }

            // The notification controller is the only controller that gets an explicit destroy
            // call.
            this.controllerNotification.destroy();
        }

        // super is called after the resources are released.
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A back press that the controller consumes stops here; otherwise FrameLayout handles it
        // as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
        {
            // let the controller handle the back key first
            if (this.getController().handleBackKey())
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (!this.isInEditMode())
        {
            // Every direct child is laid out over the whole view at 0,0, whatever its own layout
            // params say.
            for (int i = 0; i < this.getChildCount(); i++)
            {
                View v = this.getChildAt(i);
                v.layout(0, 0, right - left, bottom - top);
            }

            // Read from getMeasuredWidth and getMeasuredHeight rather than from the right-left and
            // bottom-top bounds.
            this.widthMeasured = this.getMeasuredWidth();
            this.heightMeasured = this.getMeasuredHeight();
        }
    }

    public void onPause()
    {
        try
        {
            // The null check covers pauses that happen before the service has connected.
            if (this.fzService != null)
            {
                this.fzService.onPause();
            }
        }
        catch (RemoteException re)
        {
            logger.log(Level.SEVERE, "FzService onPause remote exception", re);
        }
        // The SDK page is paused even when the service call failed or the service is not bound.
        this.controllerHidden.pauseSdk();
    }

    public void onResume()
    {
        try
        {
            // onResume is sent to the service only when it reports itself paused. A
            // RemoteException from either call is logged, and the SDK page is resumed anyway.
            if (this.fzService != null && this.fzService.isPaused())
            {
                this.fzService.onResume();
            }
        }
        catch (RemoteException re)
        {
            logger.log(Level.SEVERE, "FzService onResume remote exception", re);
        }

        this.controllerHidden.resumeSdk();
    }

    public void removeObserver(FzObserver observer)
    {
        this.observable.removeObserver(observer);
    }

    // ++++++++++++++< SUPPORT OBSERVER METHODS >+++++++++++++++
    public void removeObserver(Object observer)
    {
        this.removeObserver((FzObserver) observer);
    }

    @Override
    @SuppressLint({ "NewApi", "Override" })
    public void setLayerType(int layerType, Paint paint)
    {
        // setLayerType exists only from Honeycomb on; on older versions the whole call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            super.setLayerType(layerType, paint);

            // The null checks allow this method to run before initViews has created the web views.
            if (webViewEvent != null)
            {
                webViewEvent.setLayerType(layerType, paint);
            }
            if (webViewLoading != null)
            {
                webViewLoading.setLayerType(layerType, paint);
            }
            if (webViewMain != null)
            {
                webViewMain.setLayerType(layerType, paint);
            }
            if (webViewHidden != null)
            {
                webViewHidden.setLayerType(layerType, paint);
            }
            if (webViewNotification != null)
            {
                webViewNotification.setLayerType(layerType, paint);
            }
        }
    }

    /**
     * Mark this view as rotatable and wrap the web views once.
     * 
     * @param b true to wrap the web views for rotation
     */
    public void setRotatable(boolean b)
    {
        // false never unwraps anything; only the first true wraps the views.
        if (b && !this.rotatable)
        {
            this.wrapWebViews();
        }
    }

    /**
     * Set this view to be shareable.
     * 
     * @param b true to register this view, false to clear it
     */
    public void setShareable(boolean b)
    {
        // Passing false clears the shareable view in NativeHelper rather than removing only this
        // one.
        NativeHelper.setShareableView(b ? this: null);
    }
}
