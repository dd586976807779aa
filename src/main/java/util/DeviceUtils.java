/*
 * Static device helpers for Android code. They cancel service alarms, convert dp to pixels, read
 * and write shared preferences, check notification, exact-alarm and accessibility-service state,
 * and build toasts. The API-level checks near the end gate most of the other methods, so each
 * method only calls platform APIs that exist on the running device. On Nougat and later, the
 * preference methods all read and write through the device-protected storage context, so values
 * written by one method can be read by the others.
 */
package util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;

import java.util.ArrayList;
import java.util.List;

public final class DeviceUtils {
	/**
	 * Cancels the alarm that matches an intent with this component and action and request code 0,
	 * which must equal the values used when the alarm was scheduled.
	 */
	public static void cancelServiceAlarm(final Context context, final Class<?> cls, final String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);

		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		// From Android 12 a PendingIntent must state whether it is mutable.
		if(isAtLeastS()) {
			// for unchanged pending intent
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getService(context, 0, intent, flags));
	}

	public static int dpToPx(final Context context, final int dp) {
		final float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
		// 26.25 + 0.5 = 26.75, which becomes 26.
		return (int)(dp * density + 0.5f);
	}

	public static boolean isTablet(final Context context) {
		// Only the size bits of screenLayout are compared, and a large or xlarge screen counts as
		// a tablet.
		final int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE || layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * value must be non-null, because it is unboxed for putBoolean.
	 */
	public static void setDefaultBoolean(final Context context, final String key, final Boolean value) {
		final SharedPreferences sp;
		// The device-protected context keeps the default preferences file name, so this writes the
		// file that getDefaultPreferences reads.
		if(isAtLeastNougat()) {
			Context deContext = context.createDeviceProtectedStorageContext();
			sp = deContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
		}
		else {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously, and its success result is ignored.
		edit.commit();
	}

	public static void setDefaultString(final Context context, final String key, final String value) {
		final SharedPreferences sp;
		if(isAtLeastNougat()) {
			Context deContext = context.createDeviceProtectedStorageContext();
			sp = deContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
		}
		else {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/*
	 * @param name The preferences file whose "tel_list" entry is cleared
	 */
	public static void clearTelList(final Context context, final String name) {
		Context deContext = context;
		if(isAtLeastNougat()) {
			deContext = context.createDeviceProtectedStorageContext();
		}
		SharedPreferences sp = deContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The key is kept and set to an empty string, not removed.
		editor.putString("tel_list", "");
		editor.commit();
	}

	/*
	 * @param name The desired preferences file to return
	 */
	public static SharedPreferences getPreferences(final Context context, final String name) {
		// Must use the same storage as clearTelList and the setters, or reads would miss their
		// writes. Device-protected storage is readable before the user unlocks the device.
		if(isAtLeastNougat()) {
			Context deContext = context.createDeviceProtectedStorageContext();
			return deContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		}

		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getDefaultPreferences(final Context context) {
		if(isAtLeastNougat()) {
			Context deContext = context.createDeviceProtectedStorageContext();
			return deContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
		}

		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void copyToClipboard(final Context context,	final String text) {
		// Uses the older android.text ClipboardManager, which takes plain text through setText.
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	public static String getDeviceModel() {
		// Returns an empty string in place of a null model, so callers can always concatenate the
		// result.
		if(Build.MODEL == null) {
			return "";
		}

		return Build.MODEL;
	}

	/**
	 * True only on Nougat or later when the active network is metered and Data Saver is on for
	 * this app. Whitelisted, disabled or unknown statuses give false.
	 */
	public static boolean isBackgroundDataRestricted(final Context context) {
		if(!isAtLeastNougat()) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm.isActiveNetworkMetered()) {
			switch(cm.getRestrictBackgroundStatus()) {
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
				return true;

			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
			default:
				break;
			}
		}

		return false;
	}

	public static boolean hasNotificationPermission(final Context context) {
		// android 13 below -> no runtime post notification permission needed.
		if(!isAtLeastTiramisu()) {
			return true;
		}

		// Granted only when the single-item denied list comes back empty.
		return DeviceUtils.getDeniedPermissions(context, new String[] { Manifest.permission.POST_NOTIFICATIONS }).length == 0;
	}

	// Returns false below Lollipop or when FSAccessibilityService is listed as enabled, true otherwise.
	public static boolean isAccessibilityServiceDisabled(Context context, String packageName) {
		if(!isAtLeastLollipop()) {
			return false;
		}

		// A missing ACCESSIBILITY_ENABLED setting is treated as disabled.
		boolean accessibilityEnabled = false;
		try {
			int value = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
			if(value == 1) {
				accessibilityEnabled = true;
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		if(accessibilityEnabled) {
			String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
			String expectedServiceName = FSAccessibilityService.class.getCanonicalName();

			String expectedShortComponentName = packageName + "/" + expectedServiceName;
			// The second form cuts the package prefix off the class name: for package a.b and
			// class a.b.svc.X, the two forms are a.b/a.b.svc.X and a.b/.svc.X.
			String expectedLongComponentName = packageName + "/" + expectedServiceName.substring(packageName.length());

			if(services != null) {
				colonSplitter.setString(services);
				// The enabled-services setting is a colon-separated list of component names,
				// compared without regard to case.
				while(colonSplitter.hasNext()) {
					String componentName = colonSplitter.next();
					if(componentName.equalsIgnoreCase(expectedShortComponentName) ||
							componentName.equalsIgnoreCase(expectedLongComponentName)) {
						return false;
					}
				}
			}
		}

		// Reached when accessibility is off, the list is null, or the service is not in the list.
		return true;
	}

	/**
	 * Below Marshmallow, permissions are granted at install time, so nothing is reported as
	 * denied. Otherwise the denied permissions are returned in input order, and an empty input
	 * gives an empty array.
	 */
	public static String[] getDeniedPermissions(final Context context, final String[] permissions) {
		if(!isAtLeastMarshmallow()) {
			return new String[0];
		}

		if(permissions.length == 0) {
			return new String[0];
		}

		List<String> deniedPermissions = new ArrayList<>();
		for(String permission : permissions) {
			if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(permission);
			}
		}

		return deniedPermissions.toArray(new String[deniedPermissions.size()]);
	}

	public static boolean isAtLeastKitKat() {
		// Each of these checks is true when the running SDK level is at least the named release.
		return Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastLollipop() {
		return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastMarshmallow() {
		return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastNougat() {
		return Build.VERSION_CODES.N <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastOreo() {
		return Build.VERSION_CODES.O <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastPie() {
		return Build.VERSION_CODES.P <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastQ() {
		return Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastR() {
		return Build.VERSION_CODES.R <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastS() {
		return Build.VERSION_CODES.S <= Build.VERSION.SDK_INT;
	}

	public static boolean isAtLeastTiramisu() {
		return Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT;
	}

	/** No supported device needs FLAG_ACTIVITY_NEW_TASK added to in-app launches. */
	public static boolean needsNewTaskFlag() {
		return false;
	}

	/** No supported device needs the saved browser state to be skipped. */
	public static boolean isStateRestoreDisabled() {
		return false;
	}

	/** Every supported device shows the selected state of views (state-list drawables). */
	public static boolean isSelectorSupported() {
		return true;
	}

	public static boolean canScheduleExactAlarms(final Context context) {
		// Below Android 12, exact alarms need no special access.
		if(!isAtLeastS()) {
			return true;
		}

		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		return alarmManager.canScheduleExactAlarms();
	}

	public static Toast makeHtmlToast(final Context context, String message) {
		// The app-name string is prefixed before HTML parsing, so markup in either part is
		// rendered. The result is copied into a SpannableString for the toast.
		String htmlText = context.getString(R.string.toast_title_app_name) + message;
		Spanned result = Html.fromHtml(htmlText);
		final SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(result, 0, result.length());
		return Toast.makeText(context, SpannableString.valueOf(text), Toast.LENGTH_LONG);
	}

	public static Toast makeIconToast(final Context context, final String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

		// This first toast is only used to read the platform's message text color; a new toast
		// with the custom layout is returned. From Android 11 a text toast has no view, and the
		// layout's own color stays.
		TextView platformMessageView = toast.getView() == null ? null : (TextView)toast.getView().findViewById(android.R.id.message);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the root's layout_ attributes are not applied.
		View layout = inflater.inflate(R.layout.toast_with_icon, null);

		TextView layoutMessageView = (TextView)layout.findViewById(R.id.message);
		layoutMessageView.setText(text);
		if(platformMessageView != null) layoutMessageView.setTextColor(platformMessageView.getCurrentTextColor());

		// A new Toast is needed because only one built without text can take a custom view here.
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		return toast;
	}
}
