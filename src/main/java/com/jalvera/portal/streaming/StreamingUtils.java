/*
 * Builds and drives an overlay on the activity's content frame that holds a video SurfaceView and
 * controls for choosing a streaming device, choosing a row from a small option list, toggling flop
 * mode and switching fullscreen; stream lifecycle calls are forwarded to StreamingProvider. A
 * single lazily created instance holds every view reference, cached size and mode flag, so all
 * public methods share that state. setViewParameters must run before displayStreamingView, because
 * the stored fullscreen rectangle becomes the screen size that getDimenFloatValue scales every
 * resource fraction against. displayStreamingView then inflates the views once, wires their
 * listeners and starts the stream. Later calls such as changeStreamingViewMode, showStreamingView
 * and the hint methods move, resize or toggle those same views, posting view work through
 * runOnUiThread.
 */
package com.jalvera.portal.streaming;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;
import com.jalvera.portal.CustomAdapter;
import com.jalvera.portal.CustomSDSupportAdapter;
import com.jalvera.portal.DeviceData;
import com.jalvera.portal.R;
import com.jalvera.portal.StreamingFlopMode;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.FunctionBlocks;
import com.jalvera.portal.common.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**********************************************************************************************************************/
//All the Streaming Related UI Operations should be done in StreamingUtils class, here includes:
// 1. Display Related
// 2. Streaming Device List Related
// 3. Flop Mode Related
// 4. Full Screen Related
// 5. GridView Click Related
// 6. Error Hint or Loading Hint Related
// 7. SuspandStreaming and ResumeStreaming Related
/**********************************************************************************************************************/

public class StreamingUtils {

    private static String TAG = "jalvera.portal.StreamingUtils";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads. releaseAll sets it back to null, so the next getInstance starts from a new
     * object whose view references, flags and cached sizes are all back at their initial values.
     */
    private static volatile StreamingUtils instance = null;

    /**
     * Device list shared with CustomAdapter and the grid click handler; positions in it are the
     * indexes kept in mSelectedIndex. Only setDeviceList assigns it, and displayStreamingView
     * reads its size when it builds the grid, so the list should be set before the first display.
     */
    private CopyOnWriteArrayList<DeviceData> mDeviceList;
    /**
     * Its non-null state marks the controls as built: changeStreamingViewMode and
     * showStreamingView do nothing while it is null, and displayStreamingView inflates and wires
     * everything only when it is still null.
     */
    private View mFloatView; //overlay view
    /**
     * A separately inflated container for the loading and error hints. It is added to the content
     * frame once and raised above the surface and the overlay on every display.
     */
    private View mLoadingContainer;
    private View mLoadingLayout;
    /**
     * Static because the static getDimenFloatValue multiplies by them. displayStreamingView copies
     * the fullscreen stream width and height here, so until then both are 0 and every scaled size
     * comes out as 0.
     */
    private static int mScreenWidth = 0;
    private static int mScreenHeight = 0;

    /**
     * Reused across displayStreamingView calls: an existing surface is detached from its old
     * parent and re-added instead of being recreated.
     */
    private SurfaceView mSfv = null;
    private GridView mGridView;
    private ListView mSDSupportListView;
    /**
     * Both adapters are created in displayStreamingView. setDeviceList and
     * setStreamUtilsSelectedIndex touch the grid adapter only once it exists and otherwise just
     * store their values for the first display.
     */
    private CustomAdapter customAdapter;
    private CustomSDSupportAdapter customSupportAdapter;

    /**
     * Written on the calling thread and read inside updateSupportListUI's runnable, so a runnable
     * that runs late applies the latest stored value rather than the one passed to its own call.
     */
    private boolean mIsSupportListEnable = false; //Support List View is Invisible Status
    /**
     * Set when a different option row is picked; showLoadingHint(false) reads it, reopens the
     * option list once and clears it again.
     */
    private boolean bSupportListLayoutShowed = false;//support list layout is shown again once the loading hint hides
    /**
     * Chooses between the fullscreen and _normal size sets below and between the two stream
     * rectangles. It is changed by changeStreamingViewMode, closeStreamingView and
     * backNormalStreamingView.
     */
    private boolean mFullScreen = false;
    /**
     * True from the moment displayStreamingView's runnable starts until stopRealStreaming or
     * closeStreamingView stops video. setFullScreenMode, the show branch of showStreamingView and
     * getStreamingViewVisible all check it first.
     */
    private boolean mStreaming = false;
    private boolean mSuspanding = false;
    /**
     * Remembers whether the device list was open. Hiding the view in showStreamingView does not
     * clear it, so showing the view again in fullscreen can reopen the list.
     */
    private boolean mIsDeviceListEnabled = false;
    /**
     * Each size below is in pixels and comes in a fullscreen and a _normal form.
     * displayStreamingView computes them through getDimenFloatValue, and changeStreamingViewMode
     * reapplies them without recomputing, so they stay 0 until a display has run.
     */
    private float btnFullscreenMarginRight = 0; //fullscreen button property when fullscreen mode
    private float btnFullscreenMarginBottom = 0;
    private float btnFullScreenHeight = 0;
    private float btnFullscreenMarginRight_normal = 0; //fullscreen button property when normal mode
    private float btnFullscreenMarginBottom_normal = 0;
    private float btnFullScreenHeight_normal = 0;
    private float btnFlopMarginRight = 0; //Flop button property when fullscreen
    private float btnFlopMarginBottom = 0;
    private float btnFlopHeight = 0;
    private float btnFlopMarginRight_normal = 0;//Flop button property when normal
    private float btnFlopMarginBottom_normal = 0;
    private float btnFlopHeight_normal = 0;
    private float btnSupportListMarginRight = 0; //supportlist button property when fullscreen mode
    private float btnSupportListMarginBottom = 0;
    private float btnSupportListHeight = 0;
    private float btnSupportListMarginRight_normal = 0; //supportlist button property when normal mode
    private float btnSupportListMarginBottom_normal = 0;
    private float btnSupportListHeight_normal = 0;
    private float layoutSupportListMarginRight = 0; //support list property when fullscreen
    private float layoutSupportListMarginBottom = 0;
    private float layoutSupportListMarginRight_normal = 0; //support list property when normal
    private float layoutSupportListMarginBottom_normal = 0;
    private float layoutSupportListWidth = 0;
    private float layoutSupportListHeight = 0;
    private float layoutSupportListWidth_normal = 0;
    private float layoutSupportListHeight_normal = 0;
    /**
     * The ListView heights equal the per-item height times the number of rows in supportLists,
     * kept for both modes so a mode switch can resize the list without another lookup.
     */
    private float supportListViewWidth = 0;
    private float supportListViewWidth_normal = 0;
    private float supportListViewHeight = 0;
    private float supportListViewHeight_normal = 0;
    private float supportListHeaderWidth = 0;
    private float supportListHeaderWidth_normal = 0;
    private float supportListHeaderHeight = 0;
    private float supportListHeaderHeight_normal = 0;
    private float supportListHeaderFontSize = 0;
    private float supportListHeaderFontSize_normal = 0;

    /**
     * Normal-mode rectangle of the stream in pixels, set by setViewParameters and applied by
     * changeStreamingViewMode and showStreamingView.
     */
    private int mStreamingX = 0;
    private int mStreamingY = 0;
    private int mStreamingWidth = 0;
    private int mStreamingHeight = 0;
    /**
     * Fullscreen rectangle. Its width and height also become mScreenWidth and mScreenHeight, the
     * base for every scaled size, and its origin is where the 1x1 hidden views are parked.
     */
    private int mStreamingFullX = 0;
    private int mStreamingFullY = 0;
    private int mStreamingFullWidth = 0;
    private int mStreamingFullHeight = 0;

    private String mIPAddress = null;
    /**
     * Flipped by the flop button and passed in its string form to startVideoStreaming on the next
     * display.
     */
    private StreamingFlopMode mFlopMode = StreamingFlopMode.NOTFLOP;
    /**
     * The first and third entries of this row become the two integer arguments of
     * startVideoStreaming.
     */
    private int mSupportSelectedIndex = 1; //What support list item is selected, default is index 1.
    /**
     * Rows of four strings. displayStreamingView parses only entries 0 and 2 of the selected row
     * as integers, so those entries must stay numeric.
     */
    private String[][] supportLists_GA = new String[][]{{"1080","p","60","FHD"},{"1080","p","30","FHD"},{"720","p","30",""},{"360","p","30",""}};
    /**
     * Replaces the default list when the FUNCTIONBLOCK_STREAMINGLOWFPS feature is enabled at the
     * moment the option adapter is first built. Both lists have at least two rows, so the default
     * index 1 is valid in either.
     */
    private String[][] supportLists_LOWFPS = new String[][]{{"1080", "p", "15", ""}, {"720", "p", "15", ""}, {"360", "p", "15", ""}};
    /**
     * The list actually in use; its row count sizes the option ListView and selects the layout
     * size set.
     */
    private String[][] supportLists = supportLists_GA;
    private TextView streamingdevicename; //Show streaming device name when fullscreen
    private TextView streamingdevicenamenormal; //Show streaming device name when normal
    private RelativeLayout devicelistlayout;//devicelist layout
    private RelativeLayout supportlistlayout;//support list layout
    private RelativeLayout loadinghint; //loading hint layout
    private RelativeLayout errorhint; //error hint layout
    /**
     * Changed only through setStreamUtilsSelectedIndex; grid clicks report a new device through
     * the callback but leave this value as it is.
     */
    private int mSelectedIndex = -1; //Device List current selected position, -1 means no device selected
    /**
     * These buttons are found once from the overlay. A null value means displayStreamingView has
     * not built them yet, which updateFlpModeUI and enableFullScreenButton check before touching
     * them.
     */
    private ImageView mFlopModeButtonImage;
    private ImageView mFullButtonImage;
    private ImageView deviceListButton;
    private ImageView mSupportListButtonImage;
    private ImageView rotateImage; //Show Rotate Loading

    /**
     * Private so that instances come only from getInstance.
     */
    private StreamingUtils() {
    }

    /**
     * Double-checked locking: the unlocked first check avoids taking the lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static StreamingUtils getInstance() {
        if (instance == null) {
            synchronized (StreamingUtils.class) {
                if (instance == null) {
                    instance = new StreamingUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Releases the stream through StreamingProvider and drops the singleton. The old view fields
     * go with the dropped object, so a later getInstance starts with all of them null and
     * displayStreamingView inflates a new overlay.
     */
    public void releaseAll() {
        Logger.getInstance().d(TAG, "releaseAll");
        StreamingProvider.getInstance().releaseStreaming();
        instance = null;
    }

    /**
     * Reads a dimension resource stored as a plain float and multiplies it by the screen height
     * when bHeight is true, otherwise by the width, so the size follows the streaming area. For
     * example, a stored 0.05 with mScreenHeight 1080 gives 54 pixels. defaultValue is returned
     * unscaled and only when the lookup throws; a successful lookup before displayStreamingView
     * has set the screen size gives 0.
     */
    public static float getDimenFloatValue(Context context, int dimenValue, float defaultValue, boolean bHeight) {
        try {
            TypedValue typedValue = new TypedValue();
            // Passing true for resolveRefs makes getValue follow resource references to the final
            // stored value.
            context.getResources().getValue(dimenValue, typedValue, true);
            int screenValue = bHeight ? mScreenHeight : mScreenWidth;
            return typedValue.getFloat() * screenValue;
        } catch (Exception e) {
            // Any failure, such as a missing resource, falls back to the caller's default.
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Stores the new list at once. When the grid adapter already exists, the UI thread hands it
     * the list and resizes the grid; otherwise only the reference is kept, and
     * displayStreamingView uses it on the first display.
     */
    public void setDeviceList(final Activity context, CopyOnWriteArrayList<DeviceData> devicelist) {
        mDeviceList = devicelist;
        if (customAdapter != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter receives the new list before notifyDataSetChanged, so the redraw
                    // reads the current items.
                    customAdapter.updateDataSet(mDeviceList);
                    customAdapter.notifyDataSetChanged();
                    if (mGridView != null) {
                        // The size is read inside the runnable, so it reflects the list as it is
                        // when the runnable runs.
                        int deviceListSize = mDeviceList.size();
                        float maxMyGridViewHeight = getDimenFloatValue(context, R.dimen.my_gridview_maxheight, 280, true);
                        float singleMyGridViewHeight = getDimenFloatValue(context, R.dimen.my_gridview_singleheight, 70, true);
                        // Grid height grows by one row per six devices: 7 devices give (6/6+1) = 2
                        // rows times the single-row height. An empty list gives (-1/6+1) = 1 row,
                        // because Java integer division truncates toward zero.
                        if (deviceListSize < 24)
                            maxMyGridViewHeight = ((deviceListSize - 1) / 6 + 1) * singleMyGridViewHeight;
                        // From 24 devices on, the grid keeps the maximum height, shows its
                        // scrollbar and drops the touch listener so it can scroll. Below that, the
                        // listener returns true for ACTION_MOVE, which consumes drags, so the
                        // fitted grid never scrolls.
                        if (deviceListSize >= 24) {
                            mGridView.setVerticalScrollBarEnabled(true);
                            mGridView.setOnTouchListener(null);
                        } else {
                            mGridView.setVerticalScrollBarEnabled(false);
                            mGridView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return event.getAction() == MotionEvent.ACTION_MOVE;
                                }
                            });
                        }

                        // Writing the params back through setLayoutParams makes the grid lay
                        // itself out again at the new height.
                        ViewGroup.LayoutParams parames = mGridView.getLayoutParams();
                        parames.height = (int) maxMyGridViewHeight;
                        mGridView.setLayoutParams(parames);
                    }
                }
            });
        }
    }

    /**
     * Synchronized like the other lifecycle calls, so calls from several threads reach the
     * provider one at a time.
     */
    public synchronized void suspandStreaming(final StreamingCallback callback) {
        Logger.getInstance().d(TAG, "suspandStreaming");
        StreamingProvider.getInstance().suspandStreaming(callback);
    }

    public synchronized void resumeStreaming(final StreamingCallback callback) {
        Logger.getInstance().d(TAG, "resumeStreaming");
        StreamingProvider.getInstance().resumeStreaming(callback);
    }

    /**
     * Only hands the activity and state callback to the provider; the views are built later, in
     * displayStreamingView.
     */
    public synchronized void initializeStreaming(final Activity activity, final ClientStatesCallback clientStatesCallback) {
        Logger.getInstance().d(TAG, "initializeStreaming");
        StreamingProvider.getInstance().initializeStreaming(activity, clientStatesCallback);
    }

    public synchronized ClientStates getClientStates() {
        Logger.getInstance().d(TAG, "getClientStates");
        return StreamingProvider.getInstance().getClientStates();
    }

    /**
     * Stops video through the provider and clears mStreaming. The overlay, surface and mode are
     * left as they are, so the fullscreen branch of closeStreamingView keeps its views in place.
     */
    public synchronized void stopRealStreaming(final Activity activity, final StreamingCallback callback) {
        Logger.getInstance().d(TAG, "stopRealStreaming");
        StreamingProvider.getInstance().stopVideoStreaming(false, activity,null,callback,null);
        mStreaming = false;
    }

    /**
     * The outcome depends on the mode. In fullscreen with a selected device it only stops the
     * stream and returns; fullscreen stays on and no view-mode callback is sent. Otherwise it
     * switches to normal mode and reports that. If nothing is streaming it then reports success
     * with the last IP address; if a stream is running it closes the option list and stops it. It
     * expects displayStreamingView to have created customSupportAdapter.
     */
    public synchronized void closeStreamingView(final Activity activity, final StreamingCallback callback) {
        Logger.getInstance().d(TAG, "closeStreamingView mStreaming " + mStreaming);
        if (mFullScreen && mSelectedIndex != -1) {
            stopRealStreaming(activity, callback);
            return;
        }
        mFullScreen = false;
        customSupportAdapter.setFullScreen(mFullScreen);
        callback.onViewModeChanged(mFullScreen);
        // With no stream running there is nothing to stop, so the stored address is returned as
        // success right away.
        if (!mStreaming) {
            callback.onSuccess(mIPAddress);
            return;
        }
        // The option list is hidden and its button icon reset before video stops.
        updateSupportListUI(activity, false);
        StreamingProvider.getInstance().stopVideoStreaming(false, activity, null, callback, null);
        mStreaming = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().d(TAG, "closeStreamingView run on UI thread start");

                Logger.getInstance().d(TAG, "closeStreamingView run on UI thread end");
            }
        });
    }

    private synchronized void closeStreaming() {
    }

    //Error Hint or Loadin Hint should only show in Fullscreen Mode
    public synchronized void showLoadingHint(final Activity context, final boolean bShow) {
        // Runs on the UI thread and changes nothing unless the hint views exist, the view is
        // fullscreen and a device is selected, so calls in normal mode are ignored.
        Logger.getInstance().d(TAG, "showLoadingHint " + bShow);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().d(TAG, "showLoadingHint run on UI thread start");
                if (loadinghint != null && mFullScreen && mSelectedIndex != -1) {
                    // Showing the loading hint hides the device list button, both lists, and the
                    // flop and option-list buttons, so invisible controls cannot take taps while
                    // loading.
                    if (bShow) {
                        Logger.getInstance().d(TAG, "showLoadingHint set visible");
                        mLoadingContainer.setVisibility(View.VISIBLE);
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        deviceListButton.setVisibility(View.INVISIBLE);
                        devicelistlayout.setVisibility(View.INVISIBLE);
                        supportlistlayout.setVisibility(View.INVISIBLE);
                        mSupportListButtonImage.setVisibility(View.INVISIBLE);
                        mFlopModeButtonImage.setVisibility(View.INVISIBLE);
                        loadinghint.setVisibility(View.VISIBLE);
                    } else {
                        Logger.getInstance().d(TAG, "showLoadingHint set invisible");
                        mLoadingContainer.setVisibility(View.INVISIBLE);
                        mLoadingLayout.setVisibility(View.INVISIBLE);
                        mSupportListButtonImage.setVisibility(View.VISIBLE);
                        mFlopModeButtonImage.setVisibility(View.VISIBLE);
                        loadinghint.setVisibility(View.INVISIBLE);
                        if (bSupportListLayoutShowed) {
                            supportlistlayout.setVisibility(View.VISIBLE);
                            bSupportListLayoutShowed = false;
                        }
                    }
                }
                Logger.getInstance().d(TAG, "showLoadingHint run on UI thread end");
            }
        });
    }

    /**
     * Posted to the UI thread. Showing needs fullscreen and a selected device, but hiding works in
     * any mode. While the error hint is visible, the device, option-list, flop and fullscreen
     * buttons and both lists ignore clicks.
     */
    public synchronized void showErrorHint(final Activity context, final boolean bShow, final int nErrorIndex) {
        Logger.getInstance().d(TAG, "showErrorHint " + bShow);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().d(TAG, "showErrorHint run on UI thread start");
                if (errorhint != null) {
                    if (bShow) {
                        if (mFullScreen && mSelectedIndex != -1) {
                            // nErrorIndex 2 picks the fixed second message. Any other value fills
                            // the first message with the selected device's name, so mSelectedIndex
                            // must be a valid position in mDeviceList at this point.
                            TextView errorText = (TextView) mLoadingContainer.findViewById(R.id.errorText);
                            errorText.setText(nErrorIndex == 2 ? context.getResources().getString(R.string.error_hint2) :
                                String.format(context
                                .getResources().getString(R.string.error_hint),
                                    mDeviceList.get(mSelectedIndex).getName()));
                            Logger.getInstance().d(TAG, "showErrorHint set visible");
                            mLoadingContainer.setVisibility(View.VISIBLE);
                            mLoadingLayout.setVisibility(View.VISIBLE);
                            errorhint.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Logger.getInstance().d(TAG, "showErrorHint set invisible");
                        mLoadingContainer.setVisibility(View.INVISIBLE);
                        mLoadingLayout.setVisibility(View.INVISIBLE);
                        errorhint.setVisibility(View.INVISIBLE);
                    }
                }
                Logger.getInstance().d(TAG, "showErrorHint run on UI thread end");
            }
        });
    }

    /**
     * Builds the overlay on first use and re-attaches it on later calls, sizes each control for
     * the current mode, then starts the stream into the surface. Only the address, flop mode and
     * screen size are set on the calling thread; all view work is posted to the UI thread.
     * Listeners are attached only when the overlay is first inflated, so they keep the context and
     * callback of that first call.
     */
    public synchronized void displayStreamingView(final Activity context, String ipaddress, StreamingFlopMode flopMode, final StreamingCallback callback) {

        Logger.getInstance().d(TAG, "displayStreamingView " + ipaddress +
                ", mFullScreen = " + mFullScreen + " flopMode = " + flopMode.toString());
        Logger.getInstance().d(TAG, "displayStreamingView callback " + callback);
        mIPAddress = ipaddress;
        mFlopMode = flopMode;
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // The scaling base is the fullscreen rectangle from setViewParameters, so that call must
        // come first; otherwise every size scaled from a resource is 0.
        mScreenWidth = mStreamingFullWidth;
        mScreenHeight = mStreamingFullHeight;
        context.runOnUiThread(new Runnable() {
            public void run() {
                Logger.getInstance().d(TAG, "displayStreamingView run on UI thread start");
                // android.R.id.content is the activity's content frame; the surface, overlay and
                // hint container are all stacked into it.
                final FrameLayout localFL = (FrameLayout) context.findViewById(android.R.id.content);
                mStreaming = true;
                // A reused surface is detached first, because a view can have only one parent and
                // addView would throw IllegalStateException otherwise.
                if (mSfv == null) {
                    mSfv = new SurfaceView(context);
                } else {
                    try {
                        if (mSfv.getParent() != null) ((ViewGroup) mSfv.getParent()).removeView(mSfv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FrameLayout.LayoutParams svcontainerLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // In normal mode the surface starts at 1x1, which keeps it out of sight until
                // showStreamingView gives it the normal rectangle; in fullscreen it takes the full
                // rectangle at once.
                if (!mFullScreen) {
                    svcontainerLp.leftMargin = mStreamingFullX;
                    svcontainerLp.topMargin = mStreamingFullY;
                    svcontainerLp.width = 1;
                    svcontainerLp.height = 1;
                } else {
                    svcontainerLp.leftMargin = mStreamingFullX;
                    svcontainerLp.topMargin = mStreamingFullY;
                    svcontainerLp.width = mStreamingFullWidth;
                    svcontainerLp.height = mStreamingFullHeight;
                }
                // The second argument is the child index. MATCH_PARENT equals -1, which addView
                // treats as adding at the end, on top of the existing children.
                localFL.addView(mSfv, FrameLayout.LayoutParams.MATCH_PARENT, svcontainerLp);
                // This whole block runs once per instance: it inflates the overlay and hint
                // container, finds and sizes the controls and attaches every listener. On later
                // calls the else branch only detaches the existing overlay so it can be re-added
                // below with new params.
                if (mFloatView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    mFloatView = inflater.inflate(R.layout.surface_overlay, null);
                    mLoadingContainer = inflater.inflate(R.layout.loading_overlay, null);
                    // The first margins reuse the device-list dimensions; the option layout's size
                    // and margins are overwritten further down in this runnable. The header sizes
                    // are kept in fields because changeStreamingViewMode reapplies them.
                    if (supportlistlayout == null) {
                        supportlistlayout = (RelativeLayout) mFloatView.findViewById(R.id.SDSupportListLayout);
                        float layoutSupportListMarginRight = StreamingUtils.getDimenFloatValue(context, R.dimen.devicelist_layout_margin_right, 120, false);
                        float layoutSupportListMarginBottom = StreamingUtils.getDimenFloatValue(context, R.dimen.devicelist_layout_margin_bottom, 120, true);
                        RelativeLayout.LayoutParams parames = (RelativeLayout.LayoutParams) supportlistlayout.getLayoutParams();
                        parames.setMargins(0, 0, (int) layoutSupportListMarginRight, (int) layoutSupportListMarginBottom);
                        supportlistlayout.setLayoutParams(parames);
                        supportlistlayout.setVisibility(View.INVISIBLE);
                        supportListHeaderHeight = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_headerText_height, 68, true);
                        Logger.getInstance().d(TAG, "supportListHeaderHeight" + supportListHeaderHeight);

                        supportListHeaderHeight_normal = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_headerText_height_normal, 45, true);
                        supportListHeaderWidth = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_headerText_width, 230, false);
                        Logger.getInstance().d(TAG, "supportListHeaderWidth" + supportListHeaderWidth);

                        supportListHeaderWidth_normal = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_headerText_width_normal, 150, false);
                        supportListHeaderFontSize = StreamingUtils.getDimenFloatValue(context, R.dimen.supprotlist_headerText_text_size, 24, true);

                        supportListHeaderFontSize_normal = StreamingUtils.getDimenFloatValue(context, R.dimen.supprotlist_headerText_text_size_normal, 15, true);
                    }
                    supportlistlayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            //Consume touch events so they don't reach the views behind this layout
                            Logger.getInstance().d(TAG, "supportlistlayout onTouch");
                            return true;
                        }
                    });
                    // Found and sized once; it starts hidden and is shown only through
                    // updateDeviceListUI.
                    if (devicelistlayout == null) {
                        devicelistlayout = (RelativeLayout) mFloatView.findViewById(R.id.devicelistlayout);
                        float devicelistMarginRight = StreamingUtils.getDimenFloatValue(context, R.dimen.devicelist_layout_margin_right, 120, false);
                        float devicelistMarginBottom = StreamingUtils.getDimenFloatValue(context, R.dimen.devicelist_layout_margin_bottom, 120, true);
                        RelativeLayout.LayoutParams parames = (RelativeLayout.LayoutParams) devicelistlayout.getLayoutParams();
                        parames.setMargins(0, 0, (int) devicelistMarginRight, (int) devicelistMarginBottom);
                        devicelistlayout.setLayoutParams(parames);
                        devicelistlayout.setVisibility(View.INVISIBLE);
                    }
                    // The button is square, using one scaled height for both sides, and the list
                    // header's text size is set in pixels from a scaled value, so it follows the
                    // screen size rather than density.
                    if (deviceListButton == null) {
                        deviceListButton = (ImageView) mFloatView.findViewById(R.id.devicelistbutton);
                        float btnDeviceListMarginRight = StreamingUtils.getDimenFloatValue(context, R.dimen.btn_devicelist_margin_right, 205, false);
                        float btnDeviceListMarginBottom = StreamingUtils.getDimenFloatValue(context, R.dimen.btn_devicelist_margin_bottom, 35, true);
                        float btnDeviceListHeight = StreamingUtils.getDimenFloatValue(context, R.dimen.btn_devicelist_height, 60, true);
                        RelativeLayout.LayoutParams parames = (RelativeLayout.LayoutParams) deviceListButton.getLayoutParams();
                        parames.height = (int) btnDeviceListHeight;
                        parames.width = (int) btnDeviceListHeight;
                        parames.setMargins(0, 0, (int) btnDeviceListMarginRight, (int) btnDeviceListMarginBottom);
                        deviceListButton.setLayoutParams(parames);
                        TextView headertext = (TextView) mFloatView.findViewById(R.id.headerText);
                        float headerTextSize = StreamingUtils.getDimenFloatValue(context, R.dimen.headerText_height, 50, true);
                        float textSize = StreamingUtils.getDimenFloatValue(context, R.dimen.headerText_text_size, 24, true);
                        ViewGroup.LayoutParams headerParams = headertext.getLayoutParams();
                        headerParams.height = (int) headerTextSize;
                        headertext.setLayoutParams(headerParams);
                        headertext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    devicelistlayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            //Consume touch events so they don't reach the views behind this layout
                            Logger.getInstance().d(TAG, "devicelistlayout onTouch");
                            return true;
                        }
                    });
                    // Returning true on ACTION_DOWN claims the rest of that gesture for the
                    // overlay, following Android touch dispatch; other actions are reported as not
                    // handled.
                    mFloatView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            //Touching the overlay hides the open device list and support list
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Closing goes through the same helpers as the buttons, so the
                                // button icons reset along with visibility.
                                if (devicelistlayout.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "onTouch");
                                    updateDeviceListUI(false);
                                }
                                if (supportlistlayout.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "onTouch");
                                    updateSupportListUI(context, false);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    // Opening the device list also closes the option list, so at most one of the
                    // two is open at a time; a second tap closes it. A visible error hint blocks
                    // the toggle.
                    deviceListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.getInstance().d(TAG, "device list button clicked");
                            if (errorhint.getVisibility() == View.VISIBLE) {
                                Logger.getInstance().d(TAG, "Error Hint is showing, do nothing");
                                return;
                            } else {
                                if (devicelistlayout.getVisibility() != View.VISIBLE) {
                                    updateDeviceListUI(true);
                                    updateSupportListUI(context, false);
                                } else {
                                    updateDeviceListUI(false);
                                }
                            }
                        }
                    });
                    // Mirrors the device list button: opening the option list closes the device
                    // list, and a second tap closes it again.
                    if (mSupportListButtonImage == null) {
                        mSupportListButtonImage = (ImageView) mFloatView.findViewById(R.id.supportlistbutton);
                        mSupportListButtonImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.getInstance().d(TAG, "mSupportListButtonImage onClick");
                                if (errorhint.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "Error Hint is showing, do nothing");
                                    return;
                                } else {
                                    if (supportlistlayout.getVisibility() != View.VISIBLE) {
                                        updateSupportListUI(context, true);
                                        updateDeviceListUI(false);
                                    } else {
                                        updateSupportListUI(context, false);
                                    }
                                }
                            }
                        });
                    }
                    // The option list is closed first, even when the error hint then blocks the
                    // toggle. The flop state flips between FLOP and NOTFLOP, the icon is refreshed
                    // and the callback, if present, gets the new mode; this handler does not
                    // restart the stream itself.
                    if (mFlopModeButtonImage == null) {
                        mFlopModeButtonImage = (ImageView) mFloatView.findViewById(R.id.flopbutton);
                        mFlopModeButtonImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.getInstance().d(TAG, "mFlopModeButtonImage onClick");
                                updateSupportListUI((Activity) v.getContext(), false);
                                if (errorhint.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "Error Hint is showing, do nothing");
                                    return;
                                }
                                if (mFlopMode == StreamingFlopMode.FLOP) {
                                    mFlopMode = StreamingFlopMode.NOTFLOP;
                                } else {
                                    mFlopMode = StreamingFlopMode.FLOP;
                                }
                                updateFlpModeUI(context, mFlopMode, mFullScreen);
                                if (callback != null)
                                    callback.onFlopModeChanged(mFlopMode);
                            }
                        });
                    }
                    // Toggles the mode through changeStreamingViewMode, then reports the resulting
                    // mFullScreen to the callback.
                    if (mFullButtonImage == null) {
                        mFullButtonImage = (ImageView) mFloatView.findViewById(R.id.fullscreenbutton);
                        mFullButtonImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.getInstance().d(TAG, "mFullButtonImage onClick");
                                if (errorhint.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "Error Hint is showing, do nothing");
                                    return;
                                }
                                changeStreamingViewMode(context, !mFullScreen);
                                callback.onViewModeChanged(mFullScreen);
                            }
                        });
                    }
                    // Created once with the current device list; the highlighted position is
                    // synced with mSelectedIndex on every display.
                    if (customAdapter == null) {
                        customAdapter = new CustomAdapter(context, mDeviceList);
                    }
                    customAdapter.setCurrentPosition(mSelectedIndex);
                    // The row list is chosen only when this adapter is first built, so a later
                    // change of the feature flag does not switch lists for this instance.
                    if (customSupportAdapter == null) {
                        //Setup GA
                        if (Utils.isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_STREAMINGLOWFPS.getValue(), context)) {
                            supportLists = supportLists_LOWFPS;
                        }
                        customSupportAdapter = new CustomSDSupportAdapter(context, supportLists);
                    }
                    customSupportAdapter.setCurrentPosition(mSupportSelectedIndex);
                    // Found, bound to its adapter and given listeners only once.
                    if (mSDSupportListView == null) {
                        mSDSupportListView = (ListView) mFloatView.findViewById(R.id.supportListView);
                        mSDSupportListView.setAdapter(customSupportAdapter);
                        mSDSupportListView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                //Consume move events so the list does not scroll
                                return event.getAction() == MotionEvent.ACTION_MOVE;
                            }
                        });
                        mSDSupportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Logger.getInstance().d(TAG, "SDSupportListView selected position = " + position + ", " + mSupportSelectedIndex);
                                if (errorhint.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "Error Hint is showing, do nothing");
                                    return;
                                }
                                // Picking the current row again does nothing. A new pick marks the
                                // option list for reopening after the next loading hint hides,
                                // highlights the row, stores the index and reports it; this
                                // handler does not restart the stream itself.
                                if (position == mSupportSelectedIndex) {
                                    Logger.getInstance().d(TAG, "Same Support Item, do nothing");
                                    return;
                                }
                                bSupportListLayoutShowed = true;
                                customSupportAdapter.setCurrentPosition(position);
                                customSupportAdapter.notifyDataSetChanged();
                                mSupportSelectedIndex = position;
                                callback.onSDSupportSelectedChanged(position);
                            }
                        });
                    }
                    // List size is item size times row count in each mode; for example, an item
                    // height of 70 pixels and the four-row default list give 280. The results are
                    // cached for changeStreamingViewMode.
                    float supportListWidth = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_item_width, 230, false);
                    float supportListWidth_Normal = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_item_width_normal, 150, false);
                    float supportListHeight = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_item_height, 70, true);
                    float supportListHeight_Normal = StreamingUtils.getDimenFloatValue(context, R.dimen.supportlist_item_height_normal, 46, true);
                    supportListViewHeight = supportListHeight * supportLists.length;
                    supportListViewHeight_normal = supportListHeight_Normal * supportLists.length;
                    supportListViewWidth = supportListWidth;
                    supportListViewWidth_normal = supportListWidth_Normal;
                    RelativeLayout.LayoutParams mSDSupportListViewLP = (RelativeLayout.LayoutParams) mSDSupportListView.getLayoutParams();
                    if (mFullScreen) {
                        mSDSupportListViewLP.width = (int) supportListViewWidth;
                        mSDSupportListViewLP.height = (int) supportListViewHeight;
                    } else {
                        mSDSupportListViewLP.width = (int) supportListViewWidth_normal;
                        mSDSupportListViewLP.height = (int) supportListViewHeight_normal;
                    }
                    mSDSupportListView.setLayoutParams(mSDSupportListViewLP);
                    // Sized the same way as in setDeviceList, one row per six devices below 24;
                    // mDeviceList must already be set because its size is read here.
                    if (mGridView == null) {
                        mGridView = (GridView) mFloatView.findViewById(R.id.mygridview);
                        float maxMyGridViewWidth = getDimenFloatValue(context, R.dimen.my_gridview_width, 516, false);
                        int deviceListSize = mDeviceList.size();
                        float maxMyGridViewHeight = getDimenFloatValue(context, R.dimen.my_gridview_maxheight, 280, true);
                        float singleMyGridViewHeight = getDimenFloatValue(context, R.dimen.my_gridview_singleheight, 70, true);
                        if (deviceListSize < 24)
                            maxMyGridViewHeight = ((deviceListSize - 1) / 6 + 1) * singleMyGridViewHeight;
                        // At 24 or more devices the grid keeps the maximum height and can scroll;
                        // below that, move events are consumed so it stays still.
                        if (deviceListSize >= 24) {
                            mGridView.setVerticalScrollBarEnabled(true);
                        } else {
                            mGridView.setVerticalScrollBarEnabled(false);
                            mGridView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return event.getAction() == MotionEvent.ACTION_MOVE;
                                }
                            });
                        }

                        // Horizontal padding and scrollbar width are scaled by the screen width.
                        float paddingLeft = getDimenFloatValue(context, R.dimen.my_gridview_padding_left, 48, false);
                        float paddingRight = getDimenFloatValue(context, R.dimen.my_gridview_padding_right, 48, false);
                        ViewGroup.LayoutParams parames = mGridView.getLayoutParams();
                        parames.width = (int) maxMyGridViewWidth;
                        parames.height = (int) maxMyGridViewHeight;
                        mGridView.setLayoutParams(parames);

                        float scrollbarsize = getDimenFloatValue(context, R.dimen.my_gridview_scrollbar_size, 24, false);
                        mGridView.setScrollBarSize((int) scrollbarsize);
                        mGridView.setPadding((int) paddingLeft, 0, (int) paddingRight, 0);
                        mGridView.setAdapter(customAdapter);
                        // Ignored while the error hint shows or when the tapped device is not
                        // connected. Tapping the current device only reports onErrorHintDone. A
                        // different device is highlighted, its ID is reported and both name labels
                        // get its name, while mSelectedIndex itself changes only through
                        // setStreamUtilsSelectedIndex.
                        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Logger.getInstance().d(TAG, "gridview selected position = " + position + ", " + mSelectedIndex);
                                if (errorhint.getVisibility() == View.VISIBLE) {
                                    Logger.getInstance().d(TAG, "Error Hint is showing, do nothing");
                                    return;
                                }
                                if (!mDeviceList.get(position).isConnected())
                                    return;
                                if (position == mSelectedIndex) {
                                    callback.onErrorHintDone();
                                    return;
                                }
                                customAdapter.setCurrentPosition(position);
                                customAdapter.notifyDataSetChanged();
                                callback.onStreamingSelectedChanged(mDeviceList.get(position).getID());
                                // streamingdevicename is found later in this same runnable, so it
                                // exists before any click can arrive.
                                streamingdevicename.setVisibility(View.VISIBLE);
                                String streamingText = String.format(context.getResources().getString(R.string.playing_device_name),
                                        mDeviceList.get(position).getName());
                                streamingdevicename.setText(streamingText);
                                streamingdevicenamenormal.setText(mDeviceList.get(position).getName());
                            }
                        });
                    }
                } else localFL.removeView(mFloatView);
                // In normal mode the overlay is attached at 1x1 like the surface. In fullscreen it
                // sits at the full origin with wrap-content size, and changeStreamingViewMode or
                // showStreamingView later give it an exact rectangle.
                FrameLayout.LayoutParams floatLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                if (!mFullScreen) {
                    floatLayout.height = 1;
                    floatLayout.width = 1;
                } else {
                    floatLayout.leftMargin = mStreamingFullX;
                    floatLayout.topMargin = mStreamingFullY;
                }
                // Detaching first lets the re-attachment work whether the overlay was just
                // inflated or came from an earlier call.
                if (mFloatView.getParent() != null) {
                    ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
                }
                localFL.addView(mFloatView, FrameLayout.LayoutParams.MATCH_PARENT, floatLayout);

                // The loading image is sized once as a square, and its frame animation is started
                // only here.
                if (rotateImage == null) {
                    rotateImage = (ImageView) mLoadingContainer.findViewById(R.id.rotateimage);
                    //Set Width
                    float rotateParamSize = getDimenFloatValue(context, R.dimen.rotate_image_width, 236, false);
                    ViewGroup.LayoutParams loadingParams = rotateImage.getLayoutParams();
                    loadingParams.height = (int) rotateParamSize;
                    loadingParams.width = (int) rotateParamSize;
                    rotateImage.setLayoutParams(loadingParams);
                    rotateImage.setImageResource(R.drawable.run_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable) rotateImage.getDrawable();
                    animationDrawable.start();
                }

                // Refreshes the flop icon for the current mode; updateFlpModeUI returns early if
                // the flop button was never found.
                updateFlpModeUI(context, mFlopMode, mFullScreen); //update image for mFlopModeButtonImage
                // The hint views are found and sized once. The close button hides the error hint
                // and then reports onErrorHintDone to the callback of the first display.
                if (mLoadingLayout == null) {
                    mLoadingLayout = mLoadingContainer.findViewById(R.id.loadinglayout);
                    loadinghint = (RelativeLayout) mLoadingContainer.findViewById(R.id.loadinghint);
                    ViewGroup.LayoutParams loadingParams = loadinghint.getLayoutParams();
                    float loadingHintWidth = getDimenFloatValue(context, R.dimen.loading_hint_width, 236, false);
                    float loadingHintHeight = getDimenFloatValue(context, R.dimen.loading_hint_height, 338, true);
                    loadingParams.width = (int) loadingHintWidth;
                    loadingParams.height = (int) loadingHintHeight;
                    loadinghint.setLayoutParams(loadingParams);
                    TextView loadingText = (TextView) mLoadingContainer.findViewById(R.id.loadinghinttext);
                    float loadinghintTextSize = StreamingUtils.getDimenFloatValue(context, R.dimen.loading_hint_Text_text_size, 44, true);
                    loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, loadinghintTextSize);
                    errorhint = (RelativeLayout) mLoadingContainer.findViewById(R.id.errorhint);
                    RelativeLayout.LayoutParams errorParams = (RelativeLayout.LayoutParams) errorhint.getLayoutParams();
                    float errorHintWidth = getDimenFloatValue(context, R.dimen.error_hint_width, 460, false);
                    float errorHintHeight = getDimenFloatValue(context, R.dimen.error_hint_height, 242, true);
                    float errorHintTopMargin = getDimenFloatValue(context, R.dimen.error_hint_top_margin, 379, true);
                    errorParams.width = (int) errorHintWidth;
                    errorParams.height = (int) errorHintHeight;
                    errorParams.topMargin = (int) errorHintTopMargin;
                    errorhint.setLayoutParams(errorParams);
                    TextView errorText = (TextView) mLoadingContainer.findViewById(R.id.errorText);
                    float errorhintTextSize = StreamingUtils.getDimenFloatValue(context, R.dimen.error_hint_Text_text_size, 24, true);
                    errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorhintTextSize);
                    RelativeLayout.LayoutParams errorHintTextLayout = (RelativeLayout.LayoutParams) errorText.getLayoutParams();
                    float errorhintTextMarginTop = getDimenFloatValue(context, R.dimen.error_hint_text_top_margin, 63, true);
                    errorHintTextLayout.topMargin = (int) errorhintTextMarginTop;
                    errorText.setLayoutParams(errorHintTextLayout);
                    RelativeLayout btnCloseErrorHint = (RelativeLayout) mLoadingContainer.findViewById(R.id.closeerrorhintbuttonlayout);
                    TextView btnCloseErrorHintText = (TextView) mLoadingContainer.findViewById(R.id.closeerrorhint);
                    RelativeLayout.LayoutParams errorHintButtonLayout = (RelativeLayout.LayoutParams) btnCloseErrorHint.getLayoutParams();
                    float errorHintButtonWidth = getDimenFloatValue(context, R.dimen.error_button_width, 154, false);
                    float errorHintButtonHeight = getDimenFloatValue(context, R.dimen.error_button_height, 50, true);
                    float errorHintButtonBottom = getDimenFloatValue(context, R.dimen.error_button_margin_button, 24, true);
                    float errorHintButtonTextSize = getDimenFloatValue(context, R.dimen.error_button_textSize, 22, true);
                    errorHintButtonLayout.width = (int) errorHintButtonWidth;
                    errorHintButtonLayout.height = (int) errorHintButtonHeight;
                    errorHintButtonLayout.bottomMargin = (int) errorHintButtonBottom;
                    btnCloseErrorHint.setLayoutParams(errorHintButtonLayout);
                    btnCloseErrorHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorHintButtonTextSize);
                    // The close button text gets a rectangular background in a fixed color with a
                    // scaled corner radius, whose default is 0 if the resource lookup fails.
                    float errorHintButtonRadius = getDimenFloatValue(context, R.dimen.streamdevicenameradius, 0, true);
                    GradientDrawable gradientdevicename = new GradientDrawable();
                    gradientdevicename.setShape(GradientDrawable.RECTANGLE);
                    gradientdevicename.setColor(Color.parseColor("#009cda"));
                    gradientdevicename.setCornerRadius(errorHintButtonRadius);
                    btnCloseErrorHintText.setBackground(gradientdevicename);

                    btnCloseErrorHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.getInstance().d(TAG, "btnCloseErrorHint onClick");
                            // This handler runs on the UI thread, so runOnUiThread inside
                            // showErrorHint runs the hide at once, before onErrorHintDone is
                            // called.
                            showErrorHint(context, false, 0);
                            callback.onErrorHintDone();
                        }
                    });
                }
                //Layout Params
                RelativeLayout.LayoutParams loadingLayoutParams = (RelativeLayout.LayoutParams) mLoadingLayout.getLayoutParams();
                // The loading area covers the normal or full stream size for the current mode. The
                // device list button is hidden in normal mode, matching changeStreamingViewMode,
                // which shows it only in fullscreen.
                if (!mFullScreen) {
                    loadingLayoutParams.width = mStreamingWidth;
                    loadingLayoutParams.height = mStreamingHeight;
                    deviceListButton.setVisibility(View.INVISIBLE);
                } else {
                    loadingLayoutParams.width = mStreamingFullWidth;
                    loadingLayoutParams.height = mStreamingFullHeight;
                }
                mLoadingLayout.setLayoutParams(loadingLayoutParams);
                // The hint container is added only once, then brought to the front on every call
                // so hints draw above the surface and the overlay.
                if (mLoadingContainer.getParent() == null) {
                    localFL.addView(mLoadingContainer, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                localFL.bringChildToFront(mLoadingContainer);
                // setZOrderMediaOverlay(true) places the video surface above other surfaces in the
                // window but still below the window's own views, so the overlay controls stay
                // visible over the video.
                mSfv.setZOrderMediaOverlay(true);
                if (mFullScreen) {
                    mFullButtonImage.setImageResource(R.drawable.fullscreenselector);
                } else {
                    mFullButtonImage.setImageResource(R.drawable.fullscreenenlargeselector);
                }
                // Starts video into the surface with entries 0 and 2 of the selected row parsed as
                // integers, plus the flop mode's string form; with the default list and index 1
                // these are 1080 and 30. A non-numeric entry there would make parseInt throw.
                StreamingProvider.getInstance().startVideoStreaming(mIPAddress, context,
                        mSfv, callback,
                        Integer.parseInt(supportLists[mSupportSelectedIndex][0]),
                        Integer.parseInt(supportLists[mSupportSelectedIndex][2]),
                        mFlopMode.toString());
                // The fullscreen name label is sized, padded and given its rounded background only
                // once.
                if (streamingdevicename == null) {
                    streamingdevicename = (TextView) mFloatView.findViewById(R.id.streamingdevicename);
                    float streamingdevicenametextsize = StreamingUtils.getDimenFloatValue(context, R.dimen.streamingdevicenametextsize, 30, true);
                    streamingdevicename.setTextSize(TypedValue.COMPLEX_UNIT_PX, streamingdevicenametextsize);
                    float streamleftmargin = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamemarginleft, 36, true);
                    float streamtopmargin = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamemargintop, 36, true);
                    RelativeLayout.LayoutParams parames = (RelativeLayout.LayoutParams) streamingdevicename.getLayoutParams();
                    parames.leftMargin = (int) streamleftmargin;
                    parames.topMargin = (int) streamtopmargin;
                    streamingdevicename.setLayoutParams(parames);
                    float streamdevicenamepaddingleft = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamepaddingleft, 22, false);
                    float streamdevicenamepaddingright = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamepaddingright, 22, false);
                    float streamdevicenamepaddingtop = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamepaddingtop, 10, true);
                    float streamdevicenamepaddingbottom = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamepaddingbottom, 10, true);
                    streamingdevicename.setPadding((int) streamdevicenamepaddingleft, (int) streamdevicenamepaddingtop, (int) streamdevicenamepaddingright,
                            (int) streamdevicenamepaddingbottom);
                    float streamdevicenamecorner = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenameradius, 0, true);

                    GradientDrawable gradientdevicename = new GradientDrawable();
                    gradientdevicename.setShape(GradientDrawable.RECTANGLE);
                    gradientdevicename.setColor(Color.parseColor("#009cda"));
                    gradientdevicename.setCornerRadius(streamdevicenamecorner);
                    streamingdevicename.setBackground(gradientdevicename);
                }
                //updateStreamingUI
                if (streamingdevicenamenormal == null) {
                    // The normal-mode label is square, with both sides taken from the same scaled
                    // value, and placed by scaled margins.
                    streamingdevicenamenormal = (TextView) mFloatView.findViewById(R.id.streamingdevicenamenormal);
                    float streamdevicenametextsize = StreamingUtils.getDimenFloatValue(context, R.dimen.streamingdevicenamenormaltextsize, 22, true);
                    streamingdevicenamenormal.setTextSize(TypedValue.COMPLEX_UNIT_PX, streamdevicenametextsize);
                    float streamwidth = StreamingUtils.getDimenFloatValue(context, R.dimen.streamingdevicenamenormalwidth, 44, true);
                    float streamheight = StreamingUtils.getDimenFloatValue(context, R.dimen.streamingdevicenamenormalwidth, 44, true);
                    float streamleftmargin = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamenormalmarginleft, 8, true);
                    float streamtopmargin = StreamingUtils.getDimenFloatValue(context, R.dimen.streamdevicenamenormalmargintop, 8, true);
                    RelativeLayout.LayoutParams parames = (RelativeLayout.LayoutParams) streamingdevicenamenormal.getLayoutParams();
                    parames.width = (int) streamwidth;
                    parames.height = (int) streamheight;
                    parames.leftMargin = (int) streamleftmargin;
                    parames.topMargin = (int) streamtopmargin;
                    streamingdevicenamenormal.setLayoutParams(parames);
                }
                // Button sizes for both modes are recomputed and cached on every display, then the
                // set for the current mode is applied; changeStreamingViewMode later reuses the
                // cached values.
                RelativeLayout.LayoutParams mFullButtonLP = (RelativeLayout.LayoutParams) mFullButtonImage.getLayoutParams();
                btnFullscreenMarginRight = getDimenFloatValue(context, R.dimen.btn_fullscreen_margin_right, 35, false);
                btnFullscreenMarginBottom = getDimenFloatValue(context, R.dimen.btn_fullscreen_margin_bottom, 35, true);
                btnFullScreenHeight = getDimenFloatValue(context, R.dimen.btn_fullscreen_height, 60, true);

                btnFullscreenMarginRight_normal = getDimenFloatValue(context, R.dimen.btn_fullscreen_margin_right_normal, 16, false);
                btnFullscreenMarginBottom_normal = getDimenFloatValue(context, R.dimen.btn_fullscreen_margin_bottom_normal, 14, true);
                btnFullScreenHeight_normal = getDimenFloatValue(context, R.dimen.btn_fullscreen_height_normal, 45, true);

                if (mFullScreen) {
                    mFullButtonLP.width = (int) btnFullScreenHeight;
                    mFullButtonLP.height = (int) btnFullScreenHeight;
                    mFullButtonLP.setMargins(0, 0, (int) btnFullscreenMarginRight, (int) btnFullscreenMarginBottom);
                } else {
                    mFullButtonLP.width = (int) btnFullScreenHeight_normal;
                    mFullButtonLP.height = (int) btnFullScreenHeight_normal;
                    mFullButtonLP.setMargins(0, 0, (int) btnFullscreenMarginRight_normal, (int) btnFullscreenMarginBottom_normal);
                }
                mFullButtonImage.setLayoutParams(mFullButtonLP);

                //Flop Button LayoutParams
                RelativeLayout.LayoutParams flpModeParam = (RelativeLayout.LayoutParams) mFlopModeButtonImage.getLayoutParams();
                btnFlopMarginRight = getDimenFloatValue(context, R.dimen.btn_flop_margin_right, 120, false);
                btnFlopMarginBottom = getDimenFloatValue(context, R.dimen.btn_flop_margin_bottom, 35, true);
                btnFlopHeight = getDimenFloatValue(context, R.dimen.btn_flop_height, 60, true);
                btnFlopMarginRight_normal = getDimenFloatValue(context, R.dimen.btn_flop_margin_right_normal, 76, false);
                btnFlopMarginBottom_normal = getDimenFloatValue(context, R.dimen.btn_flop_margin_bottom_normal, 14, true);
                btnFlopHeight_normal = getDimenFloatValue(context, R.dimen.btn_flop_height_normal, 45, true);
                if (mFullScreen) {
                    flpModeParam.width = (int) btnFlopHeight;
                    flpModeParam.height = (int) btnFlopHeight;
                    flpModeParam.setMargins(0, 0, (int) btnFlopMarginRight, (int) btnFlopMarginBottom);
                } else {
                    flpModeParam.width = (int) btnFlopHeight_normal;
                    flpModeParam.height = (int) btnFlopHeight_normal;
                    flpModeParam.setMargins(0, 0, (int) btnFlopMarginRight_normal, (int) btnFlopMarginBottom_normal);
                }
                mFlopModeButtonImage.setLayoutParams(flpModeParam);

                //Support List Button LayoutParams
                RelativeLayout.LayoutParams supportListButtonParam = (RelativeLayout.LayoutParams) mSupportListButtonImage.getLayoutParams();
                btnSupportListMarginRight = getDimenFloatValue(context, R.dimen.btn_supportlist_margin_right, 120, false);
                btnSupportListMarginBottom = getDimenFloatValue(context, R.dimen.btn_supportlist_margin_bottom, 35, true);
                btnSupportListHeight = getDimenFloatValue(context, R.dimen.btn_supportlist_height, 60, true);
                btnSupportListMarginRight_normal = getDimenFloatValue(context, R.dimen.btn_supportlist_margin_right_normal, 76, false);
                btnSupportListMarginBottom_normal = getDimenFloatValue(context, R.dimen.btn_supportlist_margin_bottom_normal, 14, true);
                btnSupportListHeight_normal = getDimenFloatValue(context, R.dimen.btn_supportlist_height_normal, 45, true);
                //Layout LayoutParams
                RelativeLayout.LayoutParams supportListLayoutParam = (RelativeLayout.LayoutParams) supportlistlayout.getLayoutParams();
                layoutSupportListMarginBottom = getDimenFloatValue(context, R.dimen.layout_supportlist_margin_bottom, 120, true);
                Logger.getInstance().d(TAG, "layoutSupportListMarginBottom = " + layoutSupportListMarginBottom);
                layoutSupportListMarginRight = getDimenFloatValue(context, R.dimen.layout_supportlist_margin_right, 35, false);
                Logger.getInstance().d(TAG, "layoutSupportListMarginRight = " + layoutSupportListMarginRight);
                layoutSupportListMarginBottom_normal = getDimenFloatValue(context, R.dimen.layout_supportlist_margin_bottom_normal, 13, true);
                Logger.getInstance().d(TAG, "layoutSupportListMarginBottom_normal = " + layoutSupportListMarginBottom_normal);
                layoutSupportListMarginRight_normal = getDimenFloatValue(context, R.dimen.layout_supportlist_margin_right_normal, 133, false);
                Logger.getInstance().d(TAG, "layoutSupportListMarginRight_normal = " + layoutSupportListMarginRight_normal);
                // The layout size set follows the same feature check as the row list, so with the
                // feature on the box uses the set for the three-row list.
                if (Utils.isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_STREAMINGLOWFPS.getValue(), context)) {
                    layoutSupportListWidth = getDimenFloatValue(context, R.dimen.layout_supportlist_width_fps, 168, false);
                    layoutSupportListHeight = getDimenFloatValue(context, R.dimen.layout_supportlist_height_fps, 280, true);
                } else {
                    layoutSupportListWidth = getDimenFloatValue(context, R.dimen.layout_supportlist_width, 230, false);
                    layoutSupportListHeight = getDimenFloatValue(context, R.dimen.layout_supportlist_height, 348, true);
                }
                Logger.getInstance().d(TAG, "layoutSupportListWidth = " + layoutSupportListWidth);
                Logger.getInstance().d(TAG, "layoutSupportListHeight = " + layoutSupportListHeight);
                if (Utils.isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_STREAMINGLOWFPS.getValue(), context)) {
                    layoutSupportListWidth_normal = getDimenFloatValue(context, R.dimen.layout_supportlist_width_normal_fps, 112, false);
                    layoutSupportListHeight_normal = getDimenFloatValue(context, R.dimen.layout_supportlist_height_normal_fps, 185, true);
                } else {
                    layoutSupportListWidth_normal = getDimenFloatValue(context, R.dimen.layout_supportlist_width_normal, 151, false);
                    layoutSupportListHeight_normal = getDimenFloatValue(context, R.dimen.layout_supportlist_height_normal, 228, true);
                }
                Logger.getInstance().d(TAG, "layoutSupportListWidth_normal = " + layoutSupportListWidth_normal);
                Logger.getInstance().d(TAG, "layoutSupportListHeight_normal = " + layoutSupportListHeight_normal);
                //Update Text Size
                TextView supportListHeaderText = (TextView) mFloatView.findViewById(R.id.supportListHeaderText);
                ViewGroup.LayoutParams supportLisyHeaderParam = supportListHeaderText.getLayoutParams();
                //Initialize
                if (mFullScreen) {
                    supportListButtonParam.width = (int) btnSupportListHeight;
                    supportListButtonParam.height = (int) btnSupportListHeight;
                    supportListButtonParam.setMargins(0, 0, (int) btnSupportListMarginRight, (int) btnSupportListMarginBottom);

                    supportListLayoutParam.width = (int) layoutSupportListWidth;
                    supportListLayoutParam.height = (int) layoutSupportListHeight;
                    supportListLayoutParam.setMargins(0, 0, (int) layoutSupportListMarginRight, (int) layoutSupportListMarginBottom);

                    supportLisyHeaderParam.height = (int) supportListHeaderHeight;
                    supportLisyHeaderParam.width = (int) supportListHeaderWidth;
                    supportListHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, supportListHeaderFontSize);
                } else {
                    supportListButtonParam.width = (int) btnSupportListHeight_normal;
                    supportListButtonParam.height = (int) btnSupportListHeight_normal;
                    supportListButtonParam.setMargins(0, 0, (int) btnSupportListMarginRight_normal, (int) btnSupportListMarginBottom_normal);

                    supportListLayoutParam.width = (int) layoutSupportListWidth_normal;
                    supportListLayoutParam.height = (int) layoutSupportListHeight_normal;
                    supportListLayoutParam.setMargins(0, 0, (int) layoutSupportListMarginRight_normal, (int) layoutSupportListMarginBottom_normal);

                    supportLisyHeaderParam.height = (int) supportListHeaderHeight_normal;
                    supportLisyHeaderParam.width = (int) supportListHeaderWidth_normal;
                    supportListHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, supportListHeaderFontSize_normal);
                }
                supportListHeaderText.setLayoutParams(supportLisyHeaderParam);
                mSupportListButtonImage.setLayoutParams(supportListButtonParam);
                supportlistlayout.setLayoutParams(supportListLayoutParam);

                mGridView.getLayoutParams();

                // When a device is selected, both labels get its name, with the fullscreen one
                // using the formatted playing-device string, and only the label for the current
                // mode is visible.
                if (mDeviceList != null) {
                    int deviceListSize = mDeviceList.size();
                    if (mSelectedIndex != -1) {
                        //updateStreamingUI
                        streamingdevicenamenormal.setText(mDeviceList.get(mSelectedIndex).getName());
                        if (!mFullScreen) {
                            streamingdevicenamenormal.setVisibility(View.VISIBLE);
                            streamingdevicename.setVisibility(View.INVISIBLE);
                        } else {
                            streamingdevicenamenormal.setVisibility(View.INVISIBLE);
                            streamingdevicename.setVisibility(View.VISIBLE);
                        }
                        String streamingText = String.format(context.getResources().getString(R.string.playing_device_name), mDeviceList.get(mSelectedIndex).getName());
                        streamingdevicename.setText(streamingText);
                    }
                }
                Logger.getInstance().d(TAG, "displayStreamingView run on UI thread end");
            }
        });
    }

    /**
     * Stores the wanted state, then applies it through runOnUiThread. Called on the UI thread, it
     * runs at once; called from another thread, it is queued and reads the field when it runs, so
     * the latest stored value wins. The icon uses the large set in fullscreen.
     */
    private void updateSupportListUI(Activity context, boolean bEnable) {
        Logger.getInstance().d(TAG, "updateSupportListUI " + bEnable);
        mIsSupportListEnable = bEnable;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsSupportListEnable) {
                    supportlistlayout.setVisibility(View.VISIBLE);
                    if (mFullScreen)
                        mSupportListButtonImage.setImageResource(R.drawable.supportlistlarge_selected);
                    else
                        mSupportListButtonImage.setImageResource(R.drawable.supportlist_selected);
                } else {
                    supportlistlayout.setVisibility(View.INVISIBLE);
                    if (mFullScreen)
                        mSupportListButtonImage.setImageResource(R.drawable.supportlistlargeselector);
                    else
                        mSupportListButtonImage.setImageResource(R.drawable.supportlistselector);
                }
            }
        });
    }

    /**
     * Changes views directly instead of posting, so it must be called on the UI thread; its
     * callers are click and touch handlers, posted runnables and changeStreamingViewMode. Focus
     * moves to the button when the list opens.
     */
    private void updateDeviceListUI(boolean bEnable) {
        Logger.getInstance().d(TAG, "updateDeviceListUI " + bEnable);
        mIsDeviceListEnabled = bEnable;
        if (mIsDeviceListEnabled) {
            devicelistlayout.setVisibility(View.VISIBLE);
            deviceListButton.setImageResource(R.drawable.device_selected);
            deviceListButton.requestFocus();
        } else {
            devicelistlayout.setVisibility(View.INVISIBLE);
            deviceListButton.setImageResource(R.drawable.devicelistselector);
        }
    }

    /**
     * The icon depends only on bFullScreen; flopMode is used only in the log line. Returns early
     * while the overlay buttons have not been found.
     */
    private void updateFlpModeUI(final Activity context, final StreamingFlopMode flopMode,
                                 final boolean bFullScreen) {
        Logger.getInstance().d(TAG, "updateFlpModeUI " + flopMode.toString() + " "
                + bFullScreen);
        if (mFlopModeButtonImage == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bFullScreen) {
                    mFlopModeButtonImage.setImageResource(R.drawable.floplargeselector);
                } else {
                    mFlopModeButtonImage.setImageResource(R.drawable.flopselector);
                }
            }
        });
    }

    //Refreshes the GridView items after device connection changes
    public synchronized void setDeviceConnectionUpdate(final Activity context) {
        Logger.getInstance().d(TAG, "setDeviceConnectionUpdate");
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().d(TAG, "setDeviceConnectionUpdate run on UI thread start");
                if (mGridView != null) {
                    // invalidateViews rebuilds and redraws every visible grid item, so the
                    // adapter's views pick up changed connection states without a data-set change.
                    mGridView.invalidateViews();
                }
                Logger.getInstance().d(TAG, "setDeviceConnectionUpdate run on UI thread end");
            }
        });
    }

    public boolean getFullScreenMode() {
        return mFullScreen;
    }

    /**
     * Ignored when nothing is streaming. Any nonzero mode means fullscreen and 0 means normal; the
     * switch runs on the UI thread, and the callback, if given, receives the resulting mode.
     */
    public synchronized void setFullScreenMode(final Activity context, final int fullscreenmode, final StreamingCallback callback) {
        Logger.getInstance().d(TAG, "setFullScreenMode " + fullscreenmode + " , " + mStreaming);
        if (!mStreaming) {
            Logger.getInstance().d(TAG, "setFullScreenMode do nothing for not streaming");
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().d(TAG, "setFullScreenMode run on UI thread start");
                changeStreamingViewMode(context, fullscreenmode != 0 ? true : false);
                if (callback != null)
                    callback.onViewModeChanged(mFullScreen);
                Logger.getInstance().d(TAG, "setFullScreenMode run on UI thread end");
            }
        });
    }

    /**
     * Applies the size sets cached by displayStreamingView, so it must run after that method and
     * on the UI thread. Fullscreen moves the overlay, surface and loading area to the full
     * rectangle and shows the device list button with the list closed. Normal mode uses the small
     * rectangle, hides the button and list and shows the normal name label. Either way the option
     * list is closed.
     */
    private void changeStreamingViewMode(final Activity context,final boolean bFullScreen) {
        Logger.getInstance().d(TAG, "changeStreamingViewMode " + bFullScreen);
        mFullScreen = bFullScreen;
        customSupportAdapter.setFullScreen(mFullScreen);
        if (mFloatView == null) {
            Logger.getInstance().d(TAG, "Streaming View Layout is not inflate yet, do nothing");
            return;
        }
        RelativeLayout.LayoutParams mFlopModeButtonLP = (RelativeLayout.LayoutParams) mFlopModeButtonImage.getLayoutParams();
        RelativeLayout.LayoutParams mSupportListButtonLP = (RelativeLayout.LayoutParams) mSupportListButtonImage.getLayoutParams();
        RelativeLayout.LayoutParams mFullButtonimageLP = (RelativeLayout.LayoutParams) mFullButtonImage.getLayoutParams();
        RelativeLayout.LayoutParams supportlistlayoutParam = (RelativeLayout.LayoutParams) supportlistlayout.getLayoutParams();
        RelativeLayout.LayoutParams mSDSupportListViewLP = (RelativeLayout.LayoutParams) mSDSupportListView.getLayoutParams();
        //Update Text Size
        TextView supportListHeaderText = (TextView) mFloatView.findViewById(R.id.supportListHeaderText);
        ViewGroup.LayoutParams supportLisyHeaderParam = supportListHeaderText.getLayoutParams();
        if (mFullScreen) {
            mFlopModeButtonLP.width = (int) btnFlopHeight;
            mFlopModeButtonLP.height = (int) btnFlopHeight;
            mFlopModeButtonLP.setMargins(0, 0, (int) btnFlopMarginRight, (int) btnFlopMarginBottom);
            mFullButtonimageLP.width = (int) btnFullScreenHeight;
            mFullButtonimageLP.height = (int) btnFullScreenHeight;
            mFullButtonimageLP.setMargins(0, 0, (int) btnFullscreenMarginRight, (int) btnFullscreenMarginBottom);
            supportLisyHeaderParam.width = (int) supportListHeaderWidth;
            supportLisyHeaderParam.height = (int) supportListHeaderHeight;
            supportListHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, supportListHeaderFontSize);

            mSupportListButtonLP.width = (int) btnSupportListHeight;
            mSupportListButtonLP.height = (int) btnSupportListHeight;
            mSupportListButtonLP.setMargins(0, 0, (int) btnSupportListMarginRight, (int) btnSupportListMarginBottom);

            supportlistlayoutParam.width = (int) layoutSupportListWidth;
            supportlistlayoutParam.height = (int) layoutSupportListHeight;
            supportlistlayoutParam.setMargins(0, 0, (int) layoutSupportListMarginRight, (int) layoutSupportListMarginBottom);

            mSDSupportListViewLP.width = (int) supportListViewWidth;
            mSDSupportListViewLP.height = (int) supportListViewHeight;
        } else {
            mFlopModeButtonLP.width = (int) btnFlopHeight_normal;
            mFlopModeButtonLP.height = (int) btnFlopHeight_normal;
            mFlopModeButtonLP.setMargins(0, 0, (int) btnFlopMarginRight_normal, (int) btnFlopMarginBottom_normal);
            mFullButtonimageLP.width = (int) btnFullScreenHeight_normal;
            mFullButtonimageLP.height = (int) btnFullScreenHeight_normal;
            mFullButtonimageLP.setMargins(0, 0, (int) btnFullscreenMarginRight_normal, (int) btnFullscreenMarginBottom_normal);
            mSupportListButtonLP.width = (int) btnSupportListHeight_normal;
            mSupportListButtonLP.height = (int) btnSupportListHeight_normal;
            mSupportListButtonLP.setMargins(0, 0, (int) btnSupportListMarginRight_normal, (int) btnSupportListMarginBottom_normal);
            supportLisyHeaderParam.width = (int) supportListHeaderWidth_normal;
            supportLisyHeaderParam.height = (int) supportListHeaderHeight_normal;
            supportListHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, supportListHeaderFontSize_normal);
            supportlistlayoutParam.width = (int) layoutSupportListWidth_normal;
            supportlistlayoutParam.height = (int) layoutSupportListHeight_normal;
            supportlistlayoutParam.setMargins(0, 0, (int) layoutSupportListMarginRight_normal, (int) layoutSupportListMarginBottom_normal);

            mSDSupportListViewLP.width = (int) supportListViewWidth_normal;
            mSDSupportListViewLP.height = (int) supportListViewHeight_normal;
        }
        // updateFlpModeUI posts its icon change, while the layout params below are applied
        // directly on this thread.
        updateFlpModeUI(context, mFlopMode, mFullScreen);
        mFlopModeButtonImage.setLayoutParams(mFlopModeButtonLP);
        mFullButtonImage.setLayoutParams(mFullButtonimageLP);
        mSupportListButtonImage.setLayoutParams(mSupportListButtonLP);
        supportListHeaderText.setLayoutParams(supportLisyHeaderParam);
        supportlistlayout.setLayoutParams(supportlistlayoutParam);
        mSDSupportListView.setLayoutParams(mSDSupportListViewLP);
        updateSupportListUI(context, false); //Change Mode should hide Support List Layout
        if (mFullScreen) {
            mFullButtonImage.setImageResource(R.drawable.fullscreenselector);
            // The loading area is hidden on every mode switch; it reappears only through
            // showLoadingHint or showErrorHint.
            streamingdevicenamenormal.setVisibility(View.INVISIBLE);
            mLoadingLayout.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams floatLayoutParams = (FrameLayout.LayoutParams) mFloatView.getLayoutParams();
            floatLayoutParams.leftMargin = mStreamingFullX;
            floatLayoutParams.topMargin = mStreamingFullY;
            floatLayoutParams.width = mStreamingFullWidth;
            floatLayoutParams.height = mStreamingFullHeight;
            mFloatView.setLayoutParams(floatLayoutParams);
            FrameLayout.LayoutParams surfaceViewLayoutParams = (FrameLayout.LayoutParams) mSfv.getLayoutParams();
            RelativeLayout.LayoutParams loadingLayoutParams = (RelativeLayout.LayoutParams) mLoadingLayout.getLayoutParams();
            // Chained assignments give the loading area and the surface the same margins and size.
            loadingLayoutParams.leftMargin = surfaceViewLayoutParams.leftMargin = mStreamingFullX;
            loadingLayoutParams.topMargin = surfaceViewLayoutParams.topMargin = mStreamingFullY;
            loadingLayoutParams.width = surfaceViewLayoutParams.width = mStreamingFullWidth;
            loadingLayoutParams.height = surfaceViewLayoutParams.height = mStreamingFullHeight;
            mLoadingLayout.setLayoutParams(loadingLayoutParams);
            mSfv.setLayoutParams(surfaceViewLayoutParams);
            deviceListButton.setVisibility(View.VISIBLE);
            updateDeviceListUI(false);
            streamingdevicename.setVisibility(View.VISIBLE);
        } else {
            updateDeviceListUI(false);
            mFullButtonImage.setImageResource(R.drawable.fullscreenenlargeselector);
            FrameLayout.LayoutParams floatLayoutParams = (FrameLayout.LayoutParams) mFloatView.getLayoutParams();
            floatLayoutParams.leftMargin = mStreamingX;
            floatLayoutParams.topMargin = mStreamingY;
            floatLayoutParams.width = mStreamingWidth;
            floatLayoutParams.height = mStreamingHeight;
            mFloatView.setLayoutParams(floatLayoutParams);
            FrameLayout.LayoutParams surfaceViewLayoutParams = (FrameLayout.LayoutParams) mSfv.getLayoutParams();
            RelativeLayout.LayoutParams loadingLayoutParams = (RelativeLayout.LayoutParams) mLoadingLayout.getLayoutParams();
            loadingLayoutParams.leftMargin = surfaceViewLayoutParams.leftMargin = mStreamingX;
            loadingLayoutParams.topMargin = surfaceViewLayoutParams.topMargin = mStreamingY;
            loadingLayoutParams.width = surfaceViewLayoutParams.width = mStreamingWidth;
            loadingLayoutParams.height = surfaceViewLayoutParams.height = mStreamingHeight;
            mLoadingLayout.setLayoutParams(loadingLayoutParams);
            mSfv.setLayoutParams(surfaceViewLayoutParams);
            mLoadingLayout.setVisibility(View.INVISIBLE);
            deviceListButton.setVisibility(View.INVISIBLE);
            streamingdevicename.setVisibility(View.INVISIBLE);
            streamingdevicenamenormal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves fullscreen without going through changeStreamingViewMode: only mFullScreen, the
     * adapter flag, the overlay origin x,y and the surface size from mStreamingWidth and
     * mStreamingHeight change. Buttons and labels are not touched, and it runs on the calling
     * thread.
     */
    public synchronized void backNormalStreamingView(int x, int y, int width, int height) {
        if (mFullScreen) {
            mFullScreen = false;
            customSupportAdapter.setFullScreen(mFullScreen);
            FrameLayout.LayoutParams svcontainerLp = (FrameLayout.LayoutParams) mFloatView.getLayoutParams();
            svcontainerLp.leftMargin = x;
            svcontainerLp.topMargin = y;
            mFloatView.setLayoutParams(svcontainerLp);
            FrameLayout.LayoutParams svLp = (FrameLayout.LayoutParams) mSfv.getLayoutParams();
            svLp.width = mStreamingWidth;
            svLp.height = mStreamingHeight;
            mSfv.setLayoutParams(svLp);
        }
    }

    /**
     * Stores the normal and fullscreen rectangles in pixels. Call this before
     * displayStreamingView, which takes the scaling screen size from the full width and height.
     * Later changes take effect the next time a mode or visibility change applies the rectangles.
     */
    public void setViewParameters(int x, int y, int width, int height, int full_x, int full_y,
                                  int full_width, int full_height) {
        Logger.getInstance().d(TAG, "setViewParameters " + x + ", " + y + ", " + width + ", " + height + ", " +
                full_x + ", " + full_y + ", " + full_width + ", " + full_height);
        mStreamingX = x;
        mStreamingY = y;
        mStreamingWidth = width;
        mStreamingHeight = height;
        mStreamingFullX = full_x;
        mStreamingFullY = full_y;
        mStreamingFullWidth = full_width;
        mStreamingFullHeight = full_height;
    }

    public boolean getIsStreaming() {
        return mStreaming;
    }

    //Show or shrink the streaming view
    public synchronized void showStreamingView(final Activity context, final boolean bShow) {
        // Show restores the current mode's rectangle, but only while streaming. Hide collapses the
        // overlay and surface to 1x1 at the full origin in either mode, which
        // getStreamingViewVisible reads as hidden.
        Logger.getInstance().d(TAG, "showStreamingView " + bShow + ", " + mStreaming + ", " + mFullScreen);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().d(TAG, "showStreamingView run on UI thread start");
                if (mFloatView != null) {
                    if (bShow) {
                        if (mStreaming) {
                            Logger.getInstance().d(TAG, "showStreamingView set visible");
                            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mFloatView.getLayoutParams();
                            FrameLayout.LayoutParams svLp = (FrameLayout.LayoutParams) mSfv.getLayoutParams();
                            Logger.getInstance().d(TAG, "before sfvlp " + svLp.leftMargin + ", " + svLp.topMargin + ", " + svLp.width + ", " + svLp.height);
                            mFullButtonImage.setVisibility(View.VISIBLE);
                            // Normal mode shows the name label and closes the device list.
                            // Fullscreen shows the list button and reapplies mIsDeviceListEnabled,
                            // so a list that was open before hiding opens again.
                            if (!mFullScreen) {
                                svLp.leftMargin = flp.leftMargin = mStreamingX;
                                svLp.topMargin = flp.topMargin = mStreamingY;
                                svLp.width = flp.width = mStreamingWidth;
                                svLp.height = flp.height = mStreamingHeight;
                                streamingdevicenamenormal.setVisibility(View.VISIBLE);
                                updateDeviceListUI(false);
                            } else {
                                svLp.leftMargin = flp.leftMargin = mStreamingFullX;
                                svLp.topMargin = flp.topMargin = mStreamingFullY;
                                svLp.width = flp.width = mStreamingFullWidth;
                                svLp.height = flp.height = mStreamingFullHeight;
                                deviceListButton.setVisibility(View.VISIBLE);
                                updateDeviceListUI(mIsDeviceListEnabled);
                            }
                            Logger.getInstance().d(TAG, "after sfvlp " + svLp.leftMargin + ", " + svLp.topMargin + ", " + svLp.width + ", " + svLp.height);

                            mFloatView.setLayoutParams(flp);
                            mSfv.setLayoutParams(svLp);
                        }

                    } else {
                        Logger.getInstance().d(TAG, "showStreamingView set invisible");
                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mFloatView.getLayoutParams();
                        FrameLayout.LayoutParams svLp = (FrameLayout.LayoutParams) mSfv.getLayoutParams();
                        if (!mFullScreen) {
                            svLp.leftMargin = flp.leftMargin = mStreamingFullX;
                            svLp.topMargin = flp.topMargin = mStreamingFullY;
                            svLp.width = flp.width = 1;
                            svLp.width = 1;
                            svLp.height = flp.height = 1;
                            svLp.height = 1;
                        } else {
                            svLp.leftMargin = flp.leftMargin = mStreamingFullX;
                            svLp.topMargin = flp.topMargin = mStreamingFullY;
                            svLp.width = flp.width = 1;
                            svLp.width = 1;
                            svLp.height = flp.height = 1;
                            svLp.height = 1;
                        }
                        mFloatView.setLayoutParams(flp);
                        // Hiding sets the device list layout invisible directly instead of through
                        // updateDeviceListUI, so mIsDeviceListEnabled keeps its value for the next
                        // show.
                        mFullButtonImage.setVisibility(View.INVISIBLE);
                        streamingdevicenamenormal.setVisibility(View.INVISIBLE);
                        devicelistlayout.setVisibility(View.INVISIBLE);
                        mSfv.setLayoutParams(svLp);
                    }
                }
                Logger.getInstance().d(TAG, "showStreamingView run on UI thread end");
            }
        });

    }

    /**
     * The view counts as visible only while streaming and when the overlay is larger than 1 pixel
     * in both directions; a width or height of exactly 1, as set by the hide branch of
     * showStreamingView, means hidden.
     */
    public boolean getStreamingViewVisible() {
        Logger.getInstance().d(TAG, "getStreamingViewVisible " + mStreaming);
        if (!mStreaming)
            return false;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mFloatView.getLayoutParams();
        if (flp.width == 1 || flp.height == 1)
            return false;
        return true;
    }

    /**
     * Stores the index at once, even before the adapter exists, so the first display can apply it.
     * When the grid exists, the UI thread highlights that item and scrolls to it, or to the top
     * for -1.
     */
    public void setStreamUtilsSelectedIndex(final Activity context, final int index) {
        Logger.getInstance().d(TAG, "setStreamUtilsSelectedIndex " + index);
        mSelectedIndex = index;
        if (customAdapter == null)
            return;
        if (mGridView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.getInstance().d(TAG, "setStreamUtilsSelectedIndex run on UI thread start");
                    // Adapter notifications and scrolling touch views, so they run inside the
                    // posted runnable.
                    customAdapter.setCurrentPosition(mSelectedIndex);
                    customAdapter.notifyDataSetChanged();
                    //Auto scroll so the selected item is visible
                    if (mSelectedIndex == -1)
                        mGridView.smoothScrollToPosition(0);
                    else
                        mGridView.smoothScrollToPosition(mSelectedIndex);
                    Logger.getInstance().d(TAG, "setStreamUtilsSelectedIndex run on UI thread end");
                }
            });
        }
    }

    public void setDeviceListEnable(final Activity context, final boolean bEnable) {
        Logger.getInstance().d(TAG, "setDeviceListEnable ");
        if (mGridView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.getInstance().d(TAG, "setDeviceListEnable run on UI thread start");
                    Logger.getInstance().d(TAG, "setDeviceListEnable run on UI thread end");
                }
            });
        }
    }

    //Enables or disables clicks on the fullscreen button
    public void enableFullScreenButton(final Activity context, final boolean bEnable) {
        Logger.getInstance().d(TAG, "setFullScreenButton " + bEnable);
        // Does nothing before displayStreamingView has found the button; otherwise only its
        // clickability changes, not its visibility.
        if (mFullButtonImage != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.getInstance().d(TAG, "setFullScreenButton run on UI thread start");
                    mFullButtonImage.setClickable(bEnable);
                    Logger.getInstance().d(TAG, "setFullScreenButton run on UI thread end");
                }
            });
        }
    }

}
