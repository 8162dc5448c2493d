/*
 * Buffers analytics events and a pending callback, then hands them to a Reporter together with
 * app, device, network, identifier, session, location, user-identity and counter snapshots.
 * Callers queue work with addEvent and setCallback, and reportTo drains it. The object's monitor
 * guards the event list, the callback and the three lazily built info objects. App, device and
 * network details are gathered once on first request and then reused, while the other snapshots
 * are fetched fresh on each report.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsDataCollector {

    /**
     * Events queued since the last report, guarded by this object's monitor and cleared right
     * after reportTo has passed them on.
     */
    private List<Event> events = new ArrayList<Event>();
    /**
     * Holds at most one pending callback; a later setCallback replaces one that has not been
     * reported yet.
     */
    private Callback callback = null;
    /**
     * This and the next two fields are null until their getter first runs, then cached for the
     * object's lifetime.
     */
    private AppInfo2 appInfo = null;
    private DeviceInfo deviceInfo = null;
    private NetworkInfo2 networkInfo = null;
    private Context context = null;

    public AnalyticsDataCollector(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected boolean isAllowed(int flag) {
        return true;
    }


    /**
     * Counts queued events plus one for a pending callback, e.g. three events and a set callback
     * give 4.
     */
    public synchronized int getPendingCount() {
        int total = events.size();
        if (callback != null)
            total++;

        return total;
    }

    public synchronized void addEvent(Event e) {
        events.add(e);
    }

    /**
     * With no session id the method returns at once, reporting nothing and keeping queued events
     * and the callback for a later call.
     */
    public void reportTo(Reporter r) {
        String sessionId = AnalyticsUtils.getSessionId(context);
        if (sessionId == null) {
            return;
        }

        synchronized (this) {
            // While the identifier provider is not enabled the callback is held back, so it stays
            // pending for the next report instead of being dropped.
            if (callback != null && new IdProvider(context).isEnabled()) {
                r.report(callback);
                callback = null;
            }

            // Each event gets the session id fetched above. The list is cleared while still under
            // the lock, so events added by other threads wait for the loop to end and are not
            // lost.
            for (Event e : events) {
                e.reportTo(r, sessionId);
            }

            events.clear();
        }

        // The snapshots below are sent outside the lock; some getters take it themselves, and some
        // can return null, which goes straight to the reporter.
        r.report(getAppInfo());
        r.report(getDeviceInfo());
        r.report(getNetworkInfo());
        r.report(getIdInfo());
        r.report(getSessionInfo());
        r.report(getLocationInfo());
        r.report(getUserIdentity());
        r.report(getCounters());
    }

    public synchronized void setCallback(Callback cb) {
        callback = cb;
    }

    /**
     * Builds and caches on first call; fillAppInfo swallows exceptions, so a failure leaves a
     * partly filled object cached for every later call.
     */
    public synchronized AppInfo2 getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo2();
            fillAppInfo(context);
        }
        return appInfo;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            fillDeviceInfo(context);
        }
        return deviceInfo;
    }

    public synchronized NetworkInfo2 getNetworkInfo() {
        if (networkInfo == null) {
            networkInfo = new NetworkInfo2();
            fillNetworkInfo(context);
        }

        return networkInfo;
    }

    /**
     * Returns null when the provider throws; the stack trace is printed and the exception is not
     * rethrown.
     */
    public SessionInfo getSessionInfo() {
        SessionInfo sessionInfo = null;
        try {
            sessionInfo = SessionProvider.getInstance(context).getSessionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionInfo;
    }

    public LocationInfo getLocationInfo() {
        LocationInfo locationInfo = null;
        try {
            locationInfo = LocationProvider.getInstance(context).getLocationInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationInfo;
    }

    /**
     * Unlike the session and location getters, a failure here yields an empty IdInfo rather than
     * null.
     */
    public IdInfo getIdInfo() {
        IdInfo idInfo = null;
        try {
            idInfo = IdProvider.getIdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
            idInfo = new IdInfo();
        }

        return idInfo;
    }

    /**
     * Has no exception handling, so anything thrown by Counters propagates to reportTo's caller.
     */
    public Map<String, Integer> getCounters() {
        return Counters.getInstance(context).getCounts();
    }

    /**
     * Returns an identity only when the stored array's first two entries are both non-empty;
     * otherwise, or when nothing is stored, returns null.
     */
    public UserIdentity getUserIdentity() {
        String userIdentities[] = com.umeng.analytics.UserIdentityStore.read(context);
        if (userIdentities != null && !TextUtils.isEmpty(userIdentities[0])
                && !TextUtils.isEmpty(userIdentities[1])) {
            return new UserIdentity(userIdentities[0], userIdentities[1]);
        }

        return null;
    }

    /**
     * Writes into the cached appInfo, so getAppInfo must create it first. The wrapper type and
     * version are copied only when both are set.
     */
    private void fillAppInfo(Context context) {
        try {
            appInfo.setAppkey(AnalyticsConfig.getAppkey(context));
            appInfo.setChannel(AnalyticsConfig.getChannel(context));

            if (AnalyticsConfig.mWrapperType != null && AnalyticsConfig.mWrapperVersion != null) {
                appInfo.setWrapperType(AnalyticsConfig.mWrapperType);
                appInfo.setWrapperVersion(AnalyticsConfig.mWrapperVersion);
            }

            appInfo.setAppVersion(DeviceUtils.getAppVersion(context));
            appInfo.setPlatform(Platform.ANDROID);
            appInfo.setSdkVersion("5.6.3");
            appInfo.setAppPackage(DeviceUtils.getPackageName(context));
            // If the version code string is not a plain integer, parseInt throws and the catch
            // leaves every later field unset.
            appInfo.setVersionCode(Integer.parseInt(DeviceUtils.getVersionCode(context)));
            appInfo.setAppSign(DeviceUtils.getAppSign(context));
            appInfo.setVerticalType(AnalyticsConfig.mVerticalType);
            appInfo.setSdkVersion(AnalyticsConfig.getSDKVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fields are filled in order, so an exception from any DeviceUtils call skips every field
     * after it.
     */
    private void fillDeviceInfo(Context context) {
        try {
            deviceInfo.setDeviceId(DeviceUtils.getDeviceId());
            deviceInfo.setImei(DeviceUtils.getImei(context));
            deviceInfo.setMacAddress(DeviceUtils.getMacAddress(context));
            deviceInfo.setCarrier(DeviceUtils.getCarrier(context));
            deviceInfo.setDeviceModel(android.os.Build.MODEL);
            deviceInfo.setOs("Android");
            deviceInfo.setOsVersion(android.os.Build.VERSION.RELEASE);

            // The resolution is set only when an array is returned, and its second element is
            // passed as the first constructor argument.
            int[] array = DeviceUtils.getResolutionArray(context);
            if (array != null) {
                deviceInfo.setResolution(new Resolution(array[1], array[0]));
            }

            // GPU details are not reported
            if (AnalyticsConfig.GPU_RENDERER != null && AnalyticsConfig.GPU_VENDER != null) {
            }
            deviceInfo.setBoard(android.os.Build.BOARD);
            deviceInfo.setBrand(android.os.Build.BRAND);
            deviceInfo.setBuildTime(android.os.Build.TIME);
            deviceInfo.setManufacturer(android.os.Build.MANUFACTURER);
            deviceInfo.setBuildId(android.os.Build.ID);
            deviceInfo.setDevice(android.os.Build.DEVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillNetworkInfo(Context context) {
        try {
            // The first entry picks the access type: exactly Wi-Fi or 2G/3G map to their types,
            // and any other value maps to unknown.
            String[] nets = DeviceUtils.getNetworkType(context);
            if ("Wi-Fi".equals(nets[0])) {
                networkInfo.setAccessType(AccessType.ACCESS_TYPE_WIFI);
            } else if ("2G/3G".equals(nets[0])) {
                networkInfo.setAccessType(AccessType.ACCESS_TYPE_2G_3G);
            } else {
                networkInfo.setAccessType(AccessType.ACCESS_TYPE_UNKNOWN);
            }
            if (!"".equals(nets[1])) {
                networkInfo.setNetworkName(nets[1]);
            }
            networkInfo.setSubtype(DeviceUtils.getNetworkSubtype(context));
            // The first operator entry is the carrier name and the second the SIM country.
            String operator[] = DeviceUtils.getNetworkOperator(context);
            networkInfo.setCarrierName(operator[0]);
            networkInfo.setSimSerial(DeviceUtils.getSimSerial(context));
            networkInfo.setSimCountry(operator[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
