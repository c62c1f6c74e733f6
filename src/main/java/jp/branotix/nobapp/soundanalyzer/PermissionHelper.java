/*
 * Runs one runtime permission request at a time for an activity it holds weakly. requestPermission
 * registers a pending request under an increasing request code, then reports a grant at once if
 * the permission is already held or asks the system. The activity must forward
 * onRequestPermissionsResult, which takes the pending entry and calls onGranted, onRationale or
 * onDenied. A single callback holder blocks new requests while one is outstanding; after a
 * rationale or denial the callback must call resume, with retry true to ask for the same
 * permission again.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public final class PermissionHelper
{
    /**
     * Held weakly so the helper does not keep the activity alive; the permission calls need it to
     * still exist.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Requests awaiting a result, keyed by their request code.
     */
    private final SparseArray<PendingRequest> pendingRequests = new SparseArray<>();
    private final PermissionCallbackHolder callbackHolder = new PermissionCallbackHolder(this);
    /**
     * Incremented for every request, starting from initialRequestCode so these codes can be kept
     * apart from the activity's other requests.
     */
    private int nextRequestCode;

    private Activity getActivity() { return activityRef.get(); }

    interface PermissionCallback {
        void onGranted();
        /**
         * Denial and rationale receive the holder, which stays waiting until the callback calls
         * resume.
         */
        void onDenied(PermissionCallbackHolder holder);
        void onRationale(PermissionCallbackHolder holder);
    }

    private static class PendingRequest
    {
        final String permission;
        final PermissionCallback callback;

        PendingRequest(String permission, PermissionCallback callback)
        {
            this.permission = permission;
            this.callback = callback;
        }
    }

    public static final class PermissionCallbackHolder
    {
        private final WeakReference<PermissionHelper> helperRef;
        /**
         * True from setPending until resume; while true, requestPermission ignores new requests.
         */
        private boolean waiting = false;
        private PendingRequest pending;

        public PermissionCallbackHolder(PermissionHelper helper)
        {
            helperRef = new WeakReference<>(helper);
        }

        private synchronized void setPending(PendingRequest request)
        {
            this.waiting = true;
            this.pending = request;
        }

        private PermissionHelper getHelper() { return helperRef.get(); }

        public synchronized boolean isWaiting() { return waiting; }

        /**
         * Clears the wait; with retry true it requests the last pending permission again with the
         * same callback, which needs the helper still reachable through the weak reference.
         */
        public synchronized void resume(boolean retry)
        {
            waiting = false;
            if (retry)
                getHelper().requestPermission(pending.permission, pending.callback);
        }
    }

    public PermissionHelper(Activity activity) { this(activity, 0); }

    public PermissionHelper(Activity activity, int initialRequestCode)
    {
        activityRef = new WeakReference<>(activity);
        nextRequestCode = initialRequestCode;
    }

    private synchronized int registerRequest(String permission, PermissionCallback callback)
    {
        int id = nextRequestCode++;
        pendingRequests.append(id, new PendingRequest(permission, callback));
        return id;
    }

    /**
     * Unlike a grant, denial leaves the holder waiting, as does a rationale.
     */
    private synchronized void notifyDenied(int requestCode) {
        takePending(requestCode).callback.onDenied(callbackHolder);
    }

    private synchronized void notifyGranted(int requestCode) {
        takePending(requestCode).callback.onGranted();
        callbackHolder.resume(false);
    }

    private synchronized void notifyRationale(int requestCode) {
        takePending(requestCode).callback.onRationale(callbackHolder);
    }

    private int checkSelfPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(getActivity(), permission);
    }

    private synchronized String getPermission(int requestCode)
    {
        return pendingRequests.get(requestCode).permission;
    }

    /**
     * Removes the entry, so a repeated result for the same code is logged as invalid.
     */
    private synchronized PendingRequest takePending(int requestCode)
    {
        PendingRequest ret = pendingRequests.get(requestCode);
        pendingRequests.remove(requestCode);
        return ret;
    }

    private boolean hasPending(int requestCode) { return pendingRequests.get(requestCode) != null; }

    private void removePending(int requestCode)
    {
        pendingRequests.remove(requestCode);
    }

    private boolean shouldShowRationale(String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    /**
     * Must be forwarded from the activity's permission result callback.
     */
    public synchronized void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                        int[] grantResults)
    {
        // An empty result means the request was interrupted, so it is discarded silently and the
        // next request may go ahead.
        if (permissions.length == 0) {
            removePending(requestCode);
            callbackHolder.resume(false);
        }
        else if (!hasPending(requestCode))
            Log.i(activityRef.get().getPackageName(), "Invalid request code: " + requestCode);
        else if (permissions.length != 1 || grantResults.length != 1 || !permissions[0].equals(getPermission(requestCode)))
            throw new AssertionError("Bad permission result");
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            notifyGranted(requestCode);
        else if (shouldShowRationale(permissions[0]))
            notifyRationale(requestCode);
        else
            notifyDenied(requestCode);
    }

    /**
     * While another request is waiting this returns without any callback, so the request is lost.
     * An already held permission is reported at once; otherwise the system dialog is shown and the
     * answer arrives through onRequestPermissionsResult.
     */
    public synchronized void requestPermission(String permission, PermissionCallback callback)
    {
        if (callbackHolder.isWaiting())
            return;
        final int requestCode = registerRequest(permission, callback);
        PendingRequest req = pendingRequests.get(requestCode);
        callbackHolder.setPending(req);
        int status = checkSelfPermission(permission);
        if (status == PackageManager.PERMISSION_GRANTED)
        {
            notifyGranted(requestCode);
            callbackHolder.resume(false);
        }
        else
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{permission},
                    requestCode);
    }
}
