/*
 * Requests one dangerous permission per call for an activity, a support fragment or a platform
 * fragment, mapping a group code to a permission group and that group to a single permission. If
 * the permission is already held, the listener hears success at once; otherwise the request is
 * started and the listener is parked in CAPManager under the request code. The host must forward
 * its result to CAPManager.onRequestPermissionsResult, which then reports success or failure.
 * Separate static helpers check whether permissions are held, counting permissions newer than the
 * running SDK as held.
 */
package com.hp.eos.android.conf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

public class PermissionHelper {
	public interface PermissionHelperListener {
		void getPermissionSuccess(int requestCode);

		void getPermissionFail(int requestCode);
	}

	public static final String TAG = "P";
	/**
	 * Nine consecutive group codes offset from the TAG hash; they serve only as keys of
	 * permission_group and are passed in as the group argument.
	 */
	public final static Integer STORAGE = TAG.hashCode() + 1;
	public final static Integer LOCATION = TAG.hashCode() + 2;
	public final static Integer CAMERA = TAG.hashCode() + 3;
	public final static Integer CONTACTS = TAG.hashCode() + 4;
	public final static Integer MICROPHONE = TAG.hashCode() + 5;
	public final static Integer PHONE = TAG.hashCode() + 6;
	public final static Integer SENSORS = TAG.hashCode() + 7;
	public final static Integer SMS = TAG.hashCode() + 8;
	public final static Integer CALENDAR = TAG.hashCode() + 9;
	/**
	 * Group code to permission group name; the map below turns each group into the single
	 * permission requested for it, so LOCATION becomes ACCESS_FINE_LOCATION.
	 */
	public static SimpleArrayMap<Integer, String> permission_group = new SimpleArrayMap<Integer, String>();
	public static SimpleArrayMap<String, String> permissions = new SimpleArrayMap<String, String>();

	static {
		permission_group.put(STORAGE, Manifest.permission_group.STORAGE);
		permission_group.put(LOCATION, Manifest.permission_group.LOCATION);
		permission_group.put(CAMERA, Manifest.permission_group.CAMERA);
		permission_group.put(CONTACTS, Manifest.permission_group.CONTACTS);
		permission_group
				.put(MICROPHONE, Manifest.permission_group.MICROPHONE);
		permission_group.put(PHONE, Manifest.permission_group.PHONE);
		permission_group.put(SENSORS, Manifest.permission_group.SENSORS);
		permission_group.put(SMS, Manifest.permission_group.SMS);
		permission_group.put(CALENDAR, Manifest.permission_group.CALENDAR);
		permissions.put(Manifest.permission_group.STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.put(Manifest.permission_group.LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.put(Manifest.permission_group.CAMERA,
				Manifest.permission.CAMERA);
		permissions.put(Manifest.permission_group.CONTACTS,
				Manifest.permission.READ_CONTACTS);
		permissions.put(Manifest.permission_group.MICROPHONE,
				Manifest.permission.RECORD_AUDIO);
		permissions.put(Manifest.permission_group.PHONE,
				Manifest.permission.READ_PHONE_STATE);
		permissions.put(Manifest.permission_group.SENSORS,
				Manifest.permission.BODY_SENSORS);
		permissions.put(Manifest.permission_group.SMS,
				Manifest.permission.READ_SMS);
		permissions.put(Manifest.permission_group.CALENDAR,
				Manifest.permission.READ_CALENDAR);
	}

	/**
	 * The request code is random in 100..199: a draw of 0.999 gives 199.9, cast to 199. Objects of
	 * any other type are ignored and the listener is never called.
	 */
	public void checkPermission(Object object,
			PermissionHelperListener permissionHelperListener, int group) {
		int requestCode = (int) (Math.random() * 100 + 100);
		if (object instanceof Activity) {
			Activity activity = (Activity) object;
			if (ActivityCompat.checkSelfPermission(activity,
					permissions.get(permission_group.get(group))) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(activity,
								new String[] { permissions.get(permission_group
										.get(group)) }, requestCode);
				CAPManager.addPermissListener(requestCode,
						permissionHelperListener);
			} else {
				// Already granted: success is reported synchronously with the generated code and
				// nothing is registered in CAPManager.
				permissionHelperListener.getPermissionSuccess(requestCode);
			}
		} else if (object instanceof android.support.v4.app.Fragment) {
			android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) object;
			if (ActivityCompat.checkSelfPermission(fragment.getActivity(),
					permissions.get(permission_group.get(group))) != PackageManager.PERMISSION_GRANTED) {
				fragment.requestPermissions(
						new String[] { permissions.get(permission_group
								.get(group)) }, requestCode);
				CAPManager.addPermissListener(requestCode,
						permissionHelperListener);
			} else {
				permissionHelperListener.getPermissionSuccess(requestCode);
			}
		} else if (object instanceof android.app.Fragment) {
			android.app.Fragment fragment = (android.app.Fragment) object;
			// Below API 23 runtime permissions do not exist, so success is reported without any
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(fragment.getActivity(),
						permissions.get(permission_group.get(group))) != PackageManager.PERMISSION_GRANTED) {
					fragment.requestPermissions(
							new String[] { permissions.get(permission_group
									.get(group)) }, requestCode);
					CAPManager.addPermissListener(requestCode,
							permissionHelperListener);
				} else {
					permissionHelperListener.getPermissionSuccess(requestCode);
				}
			} else {
				permissionHelperListener.getPermissionSuccess(requestCode);
			}
		}
	}

	/**
	 * Same flow as above, but the caller picks the request code; reusing a code that is still
	 * pending adds this listener to that code's list, and both are notified by one result.
	 */
	public void checkPermission(Object object,
			PermissionHelperListener permissionHelperListener, int group,
			int requestCode) {
		if (object instanceof Activity) {
			Activity activity = (Activity) object;
			if (ActivityCompat.checkSelfPermission(activity,
					permissions.get(permission_group.get(group))) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(activity,
								new String[] { permissions.get(permission_group
										.get(group)) }, requestCode);
				CAPManager.addPermissListener(requestCode,
						permissionHelperListener);
			} else {
				permissionHelperListener.getPermissionSuccess(requestCode);
			}
		} else if (object instanceof android.support.v4.app.Fragment) {
			android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) object;
			if (ActivityCompat.checkSelfPermission(fragment.getActivity(),
					permissions.get(permission_group.get(group))) != PackageManager.PERMISSION_GRANTED) {
				fragment.requestPermissions(
						new String[] { permissions.get(permission_group
								.get(group)) }, requestCode);
				CAPManager.addPermissListener(requestCode,
						permissionHelperListener);
			} else {
				permissionHelperListener.getPermissionSuccess(requestCode);
			}
		} else if (object instanceof android.app.Fragment) {
			android.app.Fragment fragment = (android.app.Fragment) object;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(fragment.getActivity(),
						permissions.get(permission_group.get(group))) != PackageManager.PERMISSION_GRANTED) {
					fragment.requestPermissions(
							new String[] { permissions.get(permission_group
									.get(group)) }, requestCode);
					CAPManager.addPermissListener(requestCode,
							permissionHelperListener);
				} else {
					permissionHelperListener.getPermissionSuccess(requestCode);
				}
			} else {
				permissionHelperListener.getPermissionSuccess(requestCode);
			}
		}
	}

	/**
	 * Permission name to the first SDK level on which it exists; permissions absent from the map
	 * are taken to exist on every level.
	 */
	private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

	static {
		MIN_SDK_PERMISSIONS = new SimpleArrayMap<String, Integer>(8);
		MIN_SDK_PERMISSIONS.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
		MIN_SDK_PERMISSIONS.put("android.permission.BODY_SENSORS", 20);
		MIN_SDK_PERMISSIONS.put("android.permission.READ_CALL_LOG", 16);
		MIN_SDK_PERMISSIONS.put("android.permission.WRITE_EXTERNAL_STORAGE", 16);
		MIN_SDK_PERMISSIONS.put("android.permission.USE_SIP", 9);
		MIN_SDK_PERMISSIONS.put("android.permission.WRITE_CALL_LOG", 16);
		MIN_SDK_PERMISSIONS.put("android.permission.SYSTEM_ALERT_WINDOW", 23);
		MIN_SDK_PERMISSIONS.put("android.permission.WRITE_SETTINGS", 23);
	}
	/**
	 * Example: BODY_SENSORS on SDK 19 fails 19 >= 20, so it is treated as absent and
	 * hasSelfPermissions does not require it.
	 */
	private static boolean permissionExists(String permission) {
		// Check if the permission could potentially be missing on this device
		Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);

		if (minVersion == null) {
			// If this permission is not in the map, then it shipped with the first version of Android
			return true;

		} else {
			// If this permission is in the map, then check the running version of the OS to see
			// if we expect it to exist
			return Build.VERSION.SDK_INT >= minVersion;
		}
	}

	/**
	 * Stops at the first existing permission that is not held; an empty argument list returns
	 * true.
	 */
	public static boolean hasSelfPermissions(Context ctx, String... permissions) {
		for (String p : permissions) {
			if (permissionExists(p) && !hasSelfPermission(ctx, p)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any RuntimeException from the checker counts as not granted.
	 */
	private static boolean hasSelfPermission(Context ctx, String permission) {
		try {
			return PermissionChecker.checkSelfPermission(ctx, permission) == PermissionChecker.PERMISSION_GRANTED;
		} catch (RuntimeException t) {
			return false;
		}
	}
}
