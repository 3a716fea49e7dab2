/*
 * Shows fixed points and GPS-tracked vehicles on an AMap map view, with a tap tooltip, a name
 * search, locus lines and follow-on-update locking. onResume starts an "AddPoints" thread that
 * loads the domain tree and hands it to EmapManager.addPoints. Points then arrive through the Emap
 * callbacks addOneDomain and onGpsdatasFetched. Each shown position is reverse-geocoded on a
 * dedicated HandlerThread, which writes the place name back into the shared GpsdataInfo. onPause
 * cancels and joins the loader, stops the GPS fetcher thread and clears every overlay. The map
 * centre is saved when the activity finishes and restored in the next onCreate.
 */
package com.selravia.lib.map;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import client.ClientNode;
import client.DomainNode;
import client.GPS;
import client.InputVideo;
import client.PeerUnit;
import client.StreamFetcher;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

import common.GpsdataInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract map screen; subclasses supply onPlayVideo for the camera buttons in the tooltip, and
 * everything else is shared here.
 */
public abstract class CRMapActivity extends MapActivity implements Emap,
        AdapterView.OnItemClickListener, View.OnClickListener {

    
    /**
     * Message code sent by addPosition; AddPositionHandler ignores any other what value.
     */
    private static final int MSG_ADDPOSITION = 0x234;

    /**
     * Preference key for the saved centre latitude, stored as an E6 integer (degrees times one
     * million).
     */
    private static final String KEY_LAT = "key_lat";

    /**
     * Preference key for the saved centre longitude, also in E6 units.
     */
    private static final String KEY_LNG = "key_lng";

    /**
     * Minimum milliseconds since the map's last draw before onGpsdatasFetched forces a redraw.
     */
    protected static final int MAP_REDRAW_INTERVAL = 3000;

    /**
     * Pixel lift of the tooltip above its point. It is computed once from the marker height and
     * shared by all instances; 0 means not yet computed.
     */
    private static int sYOffset;

    private static final String tag = "MapActivity";

    protected ClientNode root = DomainNode.getInstance();

    /**
     * Built around this activity; it constructs overlay items and also serves as the fetcher's
     * frame callback.
     */
    protected EmapManager manager = EmapManager.singleton(this);

    protected MyMapView mapView;

    /**
     * Used from the addPosition thread, reached through AddPositionHandler's weak reference.
     */
    Geocoder geocoder;

    /**
     * Given to the points overlay; onGpsClosed also posts fetcher removals through it.
     */
    EmapHandler handler = new EmapHandler(this);

    PointsOverlay mPoints;

    LinesOverlay locusLines;

    Map<ClientNode, OverlayItem> vehicle2OverlayItem = new HashMap<ClientNode, OverlayItem>();

    /**
     * Tooltip view. Its tag holds the PointOverlayItem it describes, and it counts as shown only
     * while it has a parent (the map view).
     */
    protected View mTooltip;

    /**
     * True while showTooltip's pan animation runs; a hit on the points overlay stops the animation
     * and resets this.
     */
    protected boolean isMapAnimating;

    /**
     * Recreated on every resume, then closed and nulled by cleanAll.
     */
    protected StreamFetcher mGPSFetcher;

    /**
     * Set by whichever comes first, the first fixed point or the first GPS fix. Nothing resets it,
     * so later resumes do not re-centre or re-zoom.
     */
    protected boolean mIsCenterInited = false;

    /**
     * Besides showing the user's choice, onPause clears this temporarily so a running
     * addOneDomain_fixPoint loop breaks early.
     */
    private boolean mIsFixPointShow = true;

    /**
     * Cleared temporarily by onPause, like mIsFixPointShow, to stop addOneDomain_gps mid-loop.
     */
    private boolean mIsVehicleShow = true;

	/**
	 * Zoom level applied only on the first centring.
	 */
	protected int mZoomValue = 13;

    /**
     * GPS the map follows when it leaves the view; null when nothing is locked.
     */
    private GPS lockGps;

    private Thread mAddPointThread;

    private Thread mGPSFetcherThread;

    /**
     * Set on the addPosition thread; onCreate waits until it is non-null.
     */
    private AddPositionHandler mAddPositionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapabc);

        mapView = (MyMapView) findViewById(R.id.atmapsView);
        mapView.setBuiltInZoomControls(true);

        // Overlay order sets drawing order: locus lines are added first, so vehicle and point
        // markers draw on top of them.
        mPoints = new PointsOverlay(CRMapUtil.getDrawableFromResource(this,
                        R.drawable.vehicle), handler);
        locusLines = new LinesOverlay(null);
        mapView.getOverlays().add(locusLines);
        mapView.getOverlays().add(mPoints);
        // When the points overlay reports a hit, any running pan is stopped and the tooltip and
        // search views are dismissed; returning true consumes the event.
        mPoints.mHitTestCallback = new PointsOverlay.HitTestCallback() {
            @Override
            public boolean onHit(MotionEvent e) {
                if (isMapAnimating) {
                    mapView.getController().stopAnimation(false);
                    isMapAnimating = false;
                }
                if (mTooltip.getParent() != null) {
                    hideTooltip();
                }
                findViewById(R.id.searchList).setVisibility(View.GONE);
                findViewById(R.id.searchResult).setVisibility(View.GONE);
                findViewById(R.id.linearLayout).setVisibility(View.GONE);
                return true;
            }

        };
        geocoder = new Geocoder(this);

        // Inflated without a parent; showTooltip attaches it to the map view on demand.
        mTooltip = LayoutInflater.from(this).inflate(R.layout.vehicle_taped,
                null);
        // Restores the centre saved by onPause. The default 0 means nothing was saved, so a stored
        // centre with latitude or longitude exactly 0 is not restored.
        SharedPreferences prf = getPreferences(MODE_PRIVATE);
        int lat = prf.getInt(KEY_LAT, 0);
        int lng = prf.getInt(KEY_LNG, 0);
        if (lat != 0 && lng != 0) {
            GeoPoint position = new GeoPoint(lat, lng);
            mapView.getController().setCenter(position);
        }

        // Must run before any addPosition call, because addPosition sends straight to
        // mAddPositionHandler.
        initAddPositionHandler();

        initSearch();

    }

    /**
     * Wires the search box to a case-insensitive substring filter over the titles of the items
     * currently in mPoints. Picking a result goes to onItemClick.
     */
    protected void initSearch() {

        final LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        final EditText mSearchDevice = (EditText) findViewById(R.id.searchDevice);
        final TextView mSearchResult = (TextView) findViewById(R.id.searchResult);
        final ListView mSearchList = (ListView) findViewById(R.id.searchList);
        final List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();
        final SimpleAdapter adapter = new SimpleAdapter(this, deviceList,
                R.layout.search_item, new String[] { "device_name" },
                new int[] { R.id.device_name });

        mSearchList.setOnItemClickListener(this);
        mSearchList.setAdapter(adapter);
        mSearchDevice.setVisibility(View.VISIBLE);
        TextWatcher watcher = new TextWatcher() {
            // Loop index kept as a field of the watcher.
            int i;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Rebuilt from scratch on every edit, so the list only ever reflects the current
                // text.
                deviceList.clear();

                // Empty text matches nothing and does not scan the overlay.
                if (!mSearchDevice.getText().toString().equals("")) {
                    PointsOverlay overlay=mPoints;
                    for (i = 0; i < overlay.size(); i++) {
                        PointOverlayItem  pointOverlayItem = overlay.createItem(i);
                        String deviceName=pointOverlayItem.getTitle();
                        if (deviceName.toLowerCase().contains(
                                mSearchDevice.getText().toString().toLowerCase())) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("device_name", deviceName);
                            // The item itself is kept beside its title so onItemClick can centre
                            // on it without searching again.
                            map.put("node", pointOverlayItem);
                            deviceList.add(map);
                        }
                    }
                   
                }
                // Three outcomes. Text with no match shows the "no result" views; empty text just
                // hides the list; any match shows the list. For example, "bu" against titles "Bus
                // 1" and "Truck" yields one row.
                if (deviceList.size() == 0
                        && !mSearchDevice.getText().toString().equals("")) {
                    mSearchList.setVisibility(View.GONE);
                    mSearchResult.setVisibility(View.VISIBLE);
                    mLinearLayout.setVisibility(View.VISIBLE);
                } else if (deviceList.size() == 0) {
                    mSearchList.setVisibility(View.GONE);
                } else {
                    mSearchResult.setVisibility(View.GONE);
                    mLinearLayout.setVisibility(View.GONE);
                    mSearchList.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();

            }

            // 内容改变前调用，s表示改变前的内容，start表示这段内容的起始位置，count表示被改变的内容的原长度，
            // after表示改变后的长度
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            // 内容改变后调用，s表示改变后的内容
            @Override
            public void afterTextChanged(Editable s) {

            }

        };

        mSearchDevice.addTextChangedListener(watcher);
    }

    /**
     * Centres the map on the chosen item and taps it, then hides the list and the soft keyboard.
     */
    @Override
    public void onItemClick(AdapterView<?> searchList, View view, int position,
            long id) {
        SimpleAdapter adapter = (SimpleAdapter) searchList.getAdapter();
        PointOverlayItem node = (PointOverlayItem) ((Map<?, ?>) adapter
                .getItem(position)).get("node");
        getMapController().setCenter(node.getPoint());
        node.onTap();
        searchList.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Goes fullscreen in landscape and back to a normal window in any other orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	boolean landscape = false;
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		landscape = true;
    	} else {
    		landscape = false;
    	}
    	if (landscape) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new fetcher is needed on each resume because cleanAll, run from onPause, closes and
        // drops the previous one.
        mGPSFetcher = new StreamFetcher(manager);
        // With both layers hidden, no loading thread starts and the map stays empty.
        if (mIsFixPointShow || mIsVehicleShow) {
            // Loads domain nodes off the UI thread; manager.addPoints then feeds the results back
            // through the Emap callbacks.
            mAddPointThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    DomainNode dn = DomainNode.getInstance();
                    dn.getDomainNodes();
                    manager.addPoints(dn);
                }
            }, "AddPoints");
            mAddPointThread.start();
        }
    }

    /**
     * The show flags are saved and cleared so any addOneDomain loop running on the loader thread
     * breaks out. The loader is then cancelled and joined before cleanAll, so no point is added
     * after the overlays are cleared. The flags are restored for the next resume.
     */
    @Override
    protected void onPause() {
        boolean isFixPointShow = mIsFixPointShow;
        boolean isVehicleShow = mIsVehicleShow;
        mIsFixPointShow = false;
        mIsVehicleShow = false;

        if (mAddPointThread != null && mAddPointThread.isAlive()) {
            this.manager.cancelAddPoints();
            mAddPointThread.interrupt();
            try {
                mAddPointThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        cleanAll();
        mGPSFetcher = null;
        mIsFixPointShow = isFixPointShow;
        mIsVehicleShow = isVehicleShow;

        // Only a finishing activity saves its centre, as E6 integers, for the next onCreate to
        // restore.
        if (isFinishing()) {
            GeoPoint geoPoint = mapView.getMapCenter();
            SharedPreferences prf = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prf.edit();
            editor.putInt(KEY_LAT, geoPoint.getLatitudeE6())
                    .putInt(KEY_LNG, geoPoint.getLongitudeE6()).commit();
        }
        super.onPause();

    }

    /**
     * call this function to clean all.
     * */
    @Override
    protected void onDestroy() {
        // cleanAll may already have run in onPause; a second call finds the fetcher and its thread
        // null and only clears the overlays again. The handler thread's looper is stopped last.
        cleanAll();
        mAddPositionHandler.quit();
        super.onDestroy();
    }

    /**
     * Emap callback routing a domain either to the fixed-point loader or to GPS registration.
     */
    @Override
    public void addOneDomain(DomainNode domain, boolean isFixedPoint) {

        if (isFixedPoint) {
            addOneDomain_fixPoint(domain);
        } else {
            addOneDomain_gps(domain);
        }
    }

    /**
     * Each PeerUnit child flagged as a fixed point becomes a FixedPointItem, gets a
     * reverse-geocode request and is added to mPoints. The first such position centres the map if
     * nothing has centred it yet; otherwise the map is only redrawn.
     */
    public void addOneDomain_fixPoint(DomainNode domain) {
        if (mIsFixPointShow) {
            boolean add = false;
            GpsdataInfo firstPoint = null;

            for (ClientNode clientNode : domain.children()) {
                // Rechecked on every child so that onPause, which clears the flag, stops the loop
                // promptly.
                if (!mIsFixPointShow) {
                    break;
                }
                if (clientNode instanceof PeerUnit) {
                    PeerUnit pu = (PeerUnit) clientNode;
                    if (pu.isFixedPoint()) {
                        FixedPointItem fixedPointItem = manager
                                .constructFixedPointFromPeerUnit(pu);
                        GpsdataInfo info = fixedPointItem.getPosition();
                        if (firstPoint == null) {
                            firstPoint = info;
                        }
                        addPosition(info, pu.id());

                        mPoints.addPoint(fixedPointItem);
                        add = true;
                    }
                }
            }
            if (add && mIsFixPointShow) {
                if (!mIsCenterInited) {
                    mIsCenterInited = true;
                    // The raw coordinates pass through EmapManager.offset before use, the same
                    // step applied before every position is put on the map.
                    Lonlat ll = new Lonlat(
                            firstPoint.longitude,
                            firstPoint.latitude);
                    EmapManager.offset(ll);
                    setCenter(ll.longitude, ll.latitude);
                    setZoom(mZoomValue);
                } else {
                    // postInvalidate is used because this can run on the loader thread, not the UI
                    // thread.
                    mapView.postInvalidate();
                }
            }
        }
    }

    /**
     * First, if the tooltip is showing for any current overlay item, its contents are refreshed on
     * the UI thread. Then every GPS-enabled, non-fixed PeerUnit child of type "SELF" registers its
     * GPS with the fetcher.
     */
    public void addOneDomain_gps(DomainNode domain) {

        PointsOverlay overlay = mPoints;
        for (int i = 0; i < overlay.size(); i++) {
            final PointOverlayItem pointOverlayItem = overlay.createItem(i);
            if (isObjAtteched(pointOverlayItem)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initToolTip(pointOverlayItem);
                    }
                });
            }
        }
        if (mIsVehicleShow) {
            boolean add = false;
            for (ClientNode clientNode : domain.children()) {
                if (!mIsVehicleShow) {
                    break;
                }
                if (clientNode.type() == "SELF") {
                    PeerUnit peerUnit = (PeerUnit) clientNode;
                    if (peerUnit.gpsEnable() && !peerUnit.isFixedPoint()) {
                        add = true;
                        GPS gps = peerUnit.getGps();
                        mGPSFetcher.addResource(gps);

                    }
                }
            }

            if (add && mIsVehicleShow) {
                mGPSFetcher.setFrameProccessCallback(manager);
                // Only one fetcher thread runs per resume; cleanAll joins it and nulls the field
                // so the next resume can start a fresh one.
                if (mGPSFetcherThread == null) {
                    mGPSFetcherThread = new Thread(mGPSFetcher, "gpsFether");
                    mGPSFetcherThread.start();
                }
            }
        }
    }

    /**
     * Handles each GPS update. It centres on the first fix, moves the vehicle marker, extends that
     * vehicle's locus if one is tracked, and refreshes the tooltip if it shows this GPS. It
     * re-centres if the locked vehicle left the view and redraws at most every
     * MAP_REDRAW_INTERVAL.
     */
    @Override
    public void onGpsdatasFetched(final GPS gps) {
        if (!mIsCenterInited) {
            mIsCenterInited = true;
            Lonlat ll = new Lonlat(
                    gps.getLastGpsdataInfo().longitude,
                    gps.getLastGpsdataInfo().latitude);
            EmapManager.offset(ll);
            setCenter(ll.longitude, ll.latitude);
            setZoom(mZoomValue);
        }
        VehicleItem item = manager.constructVehicleFromGps(gps);
        mPoints.movePoint(item);
        if (locusLines.contain(gps)) {
            locusLines.addPoint(manager.constructLocusPointFromGpsInfo(gps.getLastGpsdataInfo()));
        }
        // isObjAtteched compares against the item's underlying object here, since a GPS is passed
        // rather than an overlay item.
        if (isObjAtteched(gps)) {
        	addPosition(gps.getLastGpsdataInfo(),gps.id());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	Lonlat ll = new Lonlat(
                            gps.getLastGpsdataInfo().longitude,
                            gps.getLastGpsdataInfo().latitude);
                    EmapManager.offset(ll);
                    GeoPoint geoPoint = new GeoPoint(
                            (int) (ll.latitude * 1E6),
                            (int) (ll.longitude * 1E6));
                    
                    // No pan and no grow animation, so a vehicle that keeps reporting does not
                    // make the map jump or the tooltip flicker on every update.
                    showTooltip(geoPoint, false, false);
                    // showTooltip keeps the tag when it re-attaches the view, so the tag still
                    // names the tapped item here.
                    initToolTip((PointOverlayItem) mTooltip.getTag());
                }
            });

        }
        if (gps == lockGps) {
            float lon = gps.getLastGpsdataInfo().longitude;
            float lat = gps.getLastGpsdataInfo().latitude;
            Lonlat ll = new Lonlat(lon, lat);
            EmapManager.offset(ll);
            // The map only re-centres once the locked vehicle's offset position falls outside the
            // view, not on every fix.
            if (isOutofMap(ll.longitude, ll.latitude)) {
                setCenter(ll.longitude, ll.latitude);
            }
        }

        long currentTime = System.currentTimeMillis();

        // For example, a last draw at t=1000 and an update at t=4500 gives 3500 > 3000, so it
        // redraws; an update at t=3500 gives 2500 and does not.
        if (currentTime - mapView.getLastDrawTime() > MAP_REDRAW_INTERVAL) {
            mapView.postInvalidate();
        }
    }

    /**
     * The field is nulled before close so other code that reads mGPSFetcher stops using it. The
     * fetcher thread is then joined, after close, before the overlays and tooltip are cleared.
     */
    @Override
    public void cleanAll() {
        StreamFetcher gpsFetcher = mGPSFetcher;
        this.mGPSFetcher = null;
        if (gpsFetcher != null) {
            gpsFetcher.close();
        }

        if (mGPSFetcherThread != null) {
            try {
                mGPSFetcherThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mGPSFetcherThread = null;
        }

        mPoints.removeAll();
        locusLines.removeAll();
        hideTooltip();
    }

    protected abstract void onPlayVideo(InputVideo v);

    /**
     * Fills and shows the tooltip only when it does not already describe this item, panning and
     * animating it into view; tapping the same item again changes nothing. Vehicles are placed at
     * their GPS's last fix, fixed points at the PeerUnit's coordinates.
     */
    @Override
    public boolean onPointTaped(PointOverlayItem item) {
        mapView.mObjectTapped = true;
        if (mTooltip.getTag() != item) {
            initToolTip(item);
            Lonlat ll;
            if (item instanceof VehicleItem) {
                GPS gps = (GPS) item.getObj();
                ll = new Lonlat(
                        gps.getLastGpsdataInfo().longitude,
                        gps.getLastGpsdataInfo().latitude);
            } else {
                PeerUnit pu = (PeerUnit) item.getObj();
                ll = new Lonlat(
                        pu.longitude(),
                        pu.latitude());
            }
            EmapManager.offset(ll);
            // Degrees become integer microdegrees by truncation; for example, latitude 31.2304
            // becomes 31230400.
            GeoPoint geoPoint = new GeoPoint(
                    (int) (ll.latitude * 1E6),
                    (int) (ll.longitude * 1E6));
            showTooltip(geoPoint, true, true);
            // Set after showTooltip, which otherwise keeps the previous item's tag across its
            // hide-and-reattach.
            mTooltip.setTag(item);
        }
        return true;
    }

    @Override
    public void lockGpsObject(GPS gps, boolean lock) {
        // Unlocking clears the lock whatever GPS is passed, not only the locked one.
        this.lockGps = lock ? gps : null;
    }

    @Override
    public void showLocus(GPS gps, boolean show) {
        if (show) {
            locusLines.addLine(gps);
        } else {
            locusLines.removeLine(gps);
        }
        mapView.postInvalidate();
    }

    /**
     * Projects the point to pixels and tests it against the map view's left, top, right and
     * bottom. Rect.contains treats the right and bottom edges as outside.
     */
    @Override
    public boolean isOutofMap(float longitude, float latitude) {
        Projection projection = mapView.getProjection();
        GeoPoint position = new GeoPoint((int) (latitude * 1E6),
                (int) (longitude * 1E6));
        Point point = projection.toPixels(position, null);
        int left = mapView.getLeft();
        int right = mapView.getRight();
        int top = mapView.getTop();
        int bottom = mapView.getBottom();
        Rect rect = new Rect(left, top, right, bottom);
        return !rect.contains(point.x, point.y);

    }

    /**
     * Expects already-offset degrees. It is safe to call from any thread because the animation is
     * posted to the UI thread; for example, longitude 121.47371 becomes 121473710.
     */
    public void setCenter(float longitude, float latitude) {
        final GeoPoint position = new GeoPoint((int) (latitude * 1E6),
                (int) (longitude * 1E6));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.getController().animateTo(position);
            }
        });
    }

    /**
     * Unlike the float overload, this takes raw coordinates and applies EmapManager.offset first.
     */
    @Override
    public boolean isOutofMap(GpsdataInfo info) {
        float lon = info.longitude;
        float lat = info.latitude;
        Lonlat ll = new Lonlat(lon, lat);
        EmapManager.offset(ll);
        return isOutofMap(ll.longitude, ll.latitude);
    }

    @Override
    public void onGpsClosed(final GPS gps) {
        // The removal runs later on the handler's thread, and mGPSFetcher is read only when it
        // runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mGPSFetcher.delResource(gps);
            }
        });

    }

    public void setZoom(final int zoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.getController().setZoom(zoom);
            }
        });
    }

    @Override
    public boolean onLocusPointTaped(GpsdataInfo info) {
        // position is filled in asynchronously by AddPositionHandler, so a locus point tapped
        // before geocoding finishes shows no toast.
        if (info.position != null) {
            Toast.makeText(this, info.position,
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both tooltip buttons toggle by comparing their current label with the start text. On a
        // match they start the action and switch to the stop label, otherwise they stop it. The
        // GPS comes from the tag set in initToolTip.
        if (v.getId() == R.id.vehicle_show_locus) {
            TextView tv = (TextView) v;
            String text = (String) tv.getText();
            boolean show = text.equals(getString(R.string._startTrack));
            showLocus((GPS) v.getTag(), show);
            if (show) {
                tv.setText(R.string._stopTrack);
            } else {
                tv.setText(R.string._startTrack);
            }
        } else if (v.getId() == R.id.vehicle_lock) {
            TextView tv = (TextView) v;
            String text = (String) tv.getText();
            boolean lock = text.equals(getString(R.string._startLock));
            lockGpsObject((GPS) v.getTag(), lock);
            if (lock) {
                tv.setText(R.string._stopLock);
            } else {
                tv.setText(R.string._startLock);
            }
        } else if (R.id.atmapsView == v.getId()) {
            if(mapView.mObjectTapped){
            }
        } else {
            // Any other clicked view with an InputVideo tag, such as a camera button from
            // initCameras, starts playback.
            Object obj = v.getTag();
            if (obj instanceof InputVideo) {
                onPlayVideo((InputVideo) obj);
            }
        }

    }

    /**
     * Adds the tooltip to the map view, anchored bottom-centre at geoPoint and lifted sYOffset
     * pixels. It can optionally play a grow animation and pan the map so the tooltip ends up fully
     * on screen.
     */
    protected void showTooltip(GeoPoint geoPoint, boolean fixLocation, boolean playAnim) {

        // hideTooltip clears the tag, so the tag is saved and put back to keep the described item
        // across the re-attach.
        if (mTooltip.getParent() != null) {
            Object obj = mTooltip.getTag();
            hideTooltip();
            mTooltip.setTag(obj);
        }
        if (sYOffset == 0) {
            // For example, a 40-pixel-tall marker gives 40 / 2 + 5 = 25, putting the tooltip's
            // bottom just above the marker's centre.
            sYOffset = PointsOverlay.getMarker().getIntrinsicHeight() / 2 + 5;
        }
        mapView.addView(mTooltip, new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                geoPoint, 0, -sYOffset, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        if (playAnim) {
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);
            mTooltip.requestLayout();
            mTooltip.measure(widthMeasureSpec, heightMeasureSpec);
            // Scales height from 0 to 1 around a pivot at the measured height, i.e. the bottom
            // edge, so the tooltip grows upward from its anchor over 300 ms and keeps its final
            // state.
            ScaleAnimation tooltipShowAnim = new ScaleAnimation(1.0f, 1.0f,
                    0.0f, 1.0f, 0.0f, mTooltip.getMeasuredHeight());
            tooltipShowAnim.setDuration(300);
            tooltipShowAnim.setFillAfter(true);
            mTooltip.startAnimation(tooltipShowAnim);
        }
        if (fixLocation) {
            // Delayed 100 ms so the tooltip has been laid out and getLocationOnScreen and getWidth
            // are valid.
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    int[] location = new int[2];
                    mTooltip.getLocationOnScreen(location);
                    Rect rectDecor = new Rect();
                    View decorView = getWindow().getDecorView();
                    decorView.getDrawingRect(rectDecor);
                    int offset_l = location[0];
                    int offset_t = getFixedTooltipTopOffset(location[1]);
                    int offset_r = rectDecor.right
                            - (location[0] + mTooltip.getWidth());
                    Point offset = new Point();
                    // A top at or below the visible frame needs no shift. For example, top 20 with
                    // frame top 50 gives -30, so offset.y becomes 30.
                    if (offset_t > 0) {
                        offset.y = 0;
                    } else {
                        offset.y = -offset_t;
                    }
                    // A left overflow takes precedence over a right one. For example, left -30
                    // gives x 30, while right edge 480 minus (450 + 60) gives -30.
                    if (offset_l < 0) {
                        offset.x = -offset_l;
                    } else if (offset_r < 0) {
                        offset.x = offset_r;
                    }
                    Log.i(tag,
                            String.format(
                                    "left:%d,right:%d,top:%d, x:%d,y:%d",
                                    offset_l, offset_r, offset_t, offset.x,
                                    offset.y));
                    if (!(offset.x == 0 && offset.y == 0)) {
                        Rect mapRect = new Rect();
                        mapView.getDrawingRect(mapRect);
                        Point mapCenter = mapView.getProjection().toPixels(
                                mapView.getMapCenter(), null);
                        // Moving the centre opposite to the needed shift scrolls the content by
                        // it; centre x minus 30 moves the tooltip 30 pixels right, to x 0.
                        mapCenter.x -= offset.x;
                        mapCenter.y -= offset.y;
                        GeoPoint newCenter = mapView.getProjection()
                                .fromPixels(mapCenter.x, mapCenter.y);
                        isMapAnimating = true;
                        mapView.getController().animateTo(newCenter,
                                new Runnable() {
                                    public void run() {
                                        isMapAnimating = false;
                                    }
                                });
                    }
                }
            }, 100);

        }
    }

    private void hideTooltip() {
        mTooltip.setTag(null);
        mTooltip.clearAnimation();
        mapView.removeView(mTooltip);
    }

    /**
     * Converts a screen-space top into a position relative to the top of the window's visible
     * display frame.
     */
    protected int getFixedTooltipTopOffset(int top) {
        View decorView = getWindow().getDecorView();
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int titleBarHeight = frame.top;
        return top - titleBarHeight;
    }

    /**
     * Fixed points hide the speed and time rows and the locus and lock buttons, showing
     * coordinates, place name and cameras. Vehicles show all of it, with button labels and tags
     * reflecting the current locus and lock state.
     */
    protected void initToolTip(PointOverlayItem item) {

        if (item instanceof FixedPointItem) {
            FixedPointItem fi = (FixedPointItem) item;
            GpsdataInfo info = fi.getPosition();
            mTooltip.findViewById(R.id.row_1).setVisibility(View.GONE);
            mTooltip.findViewById(R.id.row_2).setVisibility(View.GONE);
            mTooltip.findViewById(R.id.locus_lock).setVisibility(View.GONE);
            TextView tv_lon = (TextView) mTooltip
                    .findViewById(R.id.vehicle_lon);
            tv_lon.setText(String.format("%.4f", info.longitude));
            TextView tv_lat = (TextView) mTooltip
                    .findViewById(R.id.vehicle_lat);
            tv_lat.setText(String.format("%.4f", info.latitude));
            TextView tv_position = (TextView) mTooltip
                    .findViewById(R.id.vehicle_position);
            tv_position.setText(info.position);

            PeerUnit pu = (PeerUnit) item.getObj();
            initCameras(pu);

        } else {
            GPS gps = (GPS) item.getObj();

            mTooltip.findViewById(R.id.row_1).setVisibility(View.VISIBLE);
            mTooltip.findViewById(R.id.row_2).setVisibility(View.VISIBLE);
            mTooltip.findViewById(R.id.locus_lock).setVisibility(View.VISIBLE);
            TextView tv_speed = (TextView) mTooltip
                    .findViewById(R.id.vehicle_speed);
            GpsdataInfo info = gps.getLastGpsdataInfo();
            tv_speed.setText(String.format("%.2fkm/h", info.speed));
            TextView tv_dirction = (TextView) mTooltip
                    .findViewById(R.id.vehicle_direction);
            tv_dirction.setText(CRMapUtil.getVehicleDirection(this,
                    (int) info.bearing));
            TextView tv_time = (TextView) mTooltip
                    .findViewById(R.id.vehicle_time);
            // info.time is multiplied by 1000L in long arithmetic to get milliseconds; %tR then
            // prints hours and minutes in the default time zone, so 3600 prints "01:00" in UTC.
            long timeMillis = info.time * 1000L;
            String time = String.format("%tR", timeMillis);
            tv_time.setText(time);
            TextView tv_status = (TextView) mTooltip
                    .findViewById(R.id.vehicle_status);
            tv_status.setText(CRMapUtil.getVehicleStatus(this, info.status));
            TextView tv_lon = (TextView) mTooltip
                    .findViewById(R.id.vehicle_lon);
            tv_lon.setText(String.format("%.4f", info.longitude));
            TextView tv_lat = (TextView) mTooltip
                    .findViewById(R.id.vehicle_lat);
            tv_lat.setText(String.format("%.4f", info.latitude));
            TextView tv_position = (TextView) mTooltip
                    .findViewById(R.id.vehicle_position);
            tv_position.setMaxEms(15);
            tv_position.setText(info.position);

            TextView show_locus = (TextView) mTooltip
                    .findViewById(R.id.vehicle_show_locus);
            // The label shows the action a click will perform, so onClick can read the state back
            // from the text.
            show_locus.setText(locusLines.contain(gps) ? R.string._stopTrack
                    : R.string._startTrack);
            show_locus.setTag(gps);
            show_locus.setOnClickListener(this);

            TextView lock = (TextView) mTooltip.findViewById(R.id.vehicle_lock);
            lock.setText(lockGps == gps ? R.string._stopLock
                    : R.string._startLock);
            lock.setTag(gps);
            lock.setOnClickListener(this);
            initCameras((PeerUnit) gps.parent());

        }
    }

    /**
     * Rebuilds the camera buttons from the unit's "IV" children, four per table row. Six cameras
     * give rows of 4 and 2; each button's tag holds its node so onClick can route it.
     */
    protected void initCameras(PeerUnit peerUnit) {
        ViewGroup root = (ViewGroup) mTooltip.findViewById(R.id.video_buttons);
        root.removeAllViews();
        ViewGroup parent = null;
        ArrayList<ClientNode> ivs = peerUnit.getChildren("IV");
        for (int i = 0; i < ivs.size(); i++) {
            if (i % 4 == 0) {
                parent = new TableRow(this);
                root.addView(parent);
            }
            TextView node = new TextView(this);
            // Narrows labels as the count grows: 4 cameras give 5 ems each, and more than 20 give
            // 0 by integer division.
            node.setMaxEms(20 / ivs.size());
            node.setPadding(0, 0, 5, 0);
            node.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            node.setTextAppearance(this, R.style.button_text);
            node.setText(ivs.get(i).name());
            node.setTag(ivs.get(i));
            node.setOnClickListener(this);
            parent.addView(node);
        }
    }

    /**
     * Queues a reverse-geocode request for the background handler; the result is written into
     * info.position later, not returned.
     */
    private void addPosition(GpsdataInfo info, String objID) {
        Message msg = mAddPositionHandler.obtainMessage(
                MSG_ADDPOSITION, 0, 0, info);
        Bundle data = new Bundle();
        data.putString(AddPositionHandler.KEY_ID, objID);
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Creates the handler on its own looper thread, inside onLooperPrepared, and polls every
     * millisecond until it exists so callers never see it null.
     */
    private void initAddPositionHandler() {
        HandlerThread ht = new HandlerThread("addPosition") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                mAddPositionHandler = new AddPositionHandler(getLooper(), CRMapActivity.this);
            }
        };
        ht.start();
        // wait until the looper thread has created the handler
        while (mAddPositionHandler == null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs geocoding off the UI thread. The weak reference lets queued messages be handled after
     * the activity is gone without keeping it alive.
     */
    public static class AddPositionHandler extends Handler {
        
        public static final String KEY_ID = "key_id";
        
        WeakReference<CRMapActivity> mWeakMapABC;

        public AddPositionHandler(Looper looper, CRMapActivity mapAbc) {
            super(looper);
            this.mWeakMapABC = new WeakReference<CRMapActivity>(mapAbc);
        }

        /**
         * Clears the reference first so a message already being handled skips its UI update, then
         * stops the looper, which discards pending messages.
         */
        public void quit() {
            mWeakMapABC.clear();
            this.getLooper().quit();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Asks for up to 10 addresses, picks the nearest via CRMapUtil and stores its feature
            // name in info.position, which readers of the same GpsdataInfo see. It then records
            // info against the id on the UI thread. Any exception is printed and the request
            // dropped.
            if (msg.what == MSG_ADDPOSITION && mWeakMapABC.get() != null) {
                final GpsdataInfo info = (GpsdataInfo) msg.obj;
                List<Address> addresses = null;
                try {
                    addresses = mWeakMapABC.get().geocoder.getFromRawGpsLocation(
                            info.latitude, info.longitude, 10);
                    if (addresses != null && !addresses.isEmpty()) {
                        int index = CRMapUtil.getNearestAddressIndex(addresses, info);
                        if (index != -1) {
                            info.position = addresses.get(index).getFeatureName();
                            // Rechecked because the blocking geocoder call can outlast the
                            // activity.
                            if (mWeakMapABC.get() != null) {
                                final String id = msg.getData().getString(KEY_ID);
                                mWeakMapABC.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        StreamFetcher.getPositionMsg().put(info, id);
                                    }
                                });
                              
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }

        }

    }

    /**
     * Only affects later loads and running loops; points already on the map stay until cleanAll.
     */
    public void setFixPointShow(boolean show) {
        this.mIsFixPointShow = show;
    }

    public boolean isFixPointShow() {
        return this.mIsFixPointShow;
    }

    public MapController getMapController() {
        return this.mapView.getController();
    }

    public void setVehicleShow(boolean show) {
        this.mIsVehicleShow = show;
    }

    public boolean isVehicleShow() {
        return this.mIsVehicleShow;
    }

    /**
     * True only while the tooltip is attached. An overlay item must be the tagged item itself; any
     * other object must be the tagged item's getObj(), such as the GPS behind a vehicle item.
     */
    private boolean isObjAtteched(Object obj) {
        boolean attached = false;
        if (mTooltip.getParent() != null) {
            PointOverlayItem poi = (PointOverlayItem) mTooltip.getTag();

            if (poi != null) {
                if (obj instanceof PointOverlayItem) {
                    if (poi == obj) {
                        attached = true;
                    }
                } else {
                    if (poi.getObj() == obj) {
                        attached = true;
                    }
                }
            }
        }
        return attached;
    }


}
