/*
 * Extends Android's Intent so a card's launch target can be saved as JSON text, rebuilt later and
 * then fired. Extras are held twice, in the Intent's Bundle and in the intentExtras map that
 * Jackson writes. put updates both; toJson copies the Bundle, data URI and component into plain
 * fields just before writing; fromJson reads those fields back into the Intent after parsing.
 * getExtra reads only the map. The static helpers turn a package and class held in extras into an
 * app launch intent, and execute sends the intent either to a receiver or to an activity.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.Manifest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson writes only non-null fields; "data" and "component" are ignored because they travel as
 * dataExtra and packageName/className, "extras" because it travels as intentExtras (the Bundle's
 * class loader cannot be written), and unknown JSON keys are skipped so older or newer payloads
 * still load.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"data", "component", "extras"})
public class NineCardIntent extends Intent {

    // Extra keys used both in the Bundle and in intentExtras; the two static launch helpers read
    // the package and class keys.
    public static final String NINE_CARD_EXTRA_URL_AD = "url_ad";

    public static final String NINE_CARD_EXTRA_PACKAGE_NAME = "package_name";

    public static final String NINE_CARD_EXTRA_CLASS_NAME = "class_name";

    public static final String NINE_CARD_EXTRA_CARD_POSITION = "card_position";

    public static final String NINE_CARD_EXTRA_TEL = "tel";

    public static final String NINE_CARD_EXTRA_EMAIL = "email";

    // Launcher-specific actions; execute broadcasts an intent carrying any of these five instead
    // of starting an activity.
    public static final String OPEN_RECOMMENDED_APP = "com.fortysevendeg.ninecardslauncher.OPEN_RECOMMENDED_APP";

    public static final String OPEN_APP = "com.fortysevendeg.ninecardslauncher.OPEN_APP";

    public static final String OPEN_EMAIL = "com.fortysevendeg.ninecardslauncher.OPEN_EMAIL";

    public static final String OPEN_PHONE = "com.fortysevendeg.ninecardslauncher.OPEN_PHONE";

    public static final String OPEN_SMS = "com.fortysevendeg.ninecardslauncher.OPEN_SMS";

    // Set from getComponent() only inside toJson and turned back into a component by fromJson, so
    // on an intent that was never written they stay null.
    private String packageName;

    private String className;

    // The Jackson-visible copy of the extras: it starts empty and only put and toJson add to it.
    // setIntentExtras may replace it with null, which getExtra checks for.
    private Map<String, Object> intentExtras = new HashMap<>();

    // Data URI as text, filled by toJson and parsed back with Uri.parse by fromJson.
    private String dataExtra;

    // One mapper shared by every instance for both writing and reading.
    private static ObjectMapper mapper = new ObjectMapper();

    public NineCardIntent() {
        super();
    }

    // Copies the given Intent through the platform constructor, but intentExtras starts empty; its
    // Bundle extras enter the map only when toJson runs.
    public NineCardIntent(Intent intent) {
        super(intent);
    }

    public NineCardIntent(String action) {
        super(action);
    }

    // Builds the launch intent for the package named in the Bundle extra. With no class extra, or
    // an empty one, it asks the package manager for the package's launch intent, which is null
    // when the package has none. With a class it builds an explicit MAIN/LAUNCHER intent in a new
    // task, reset if needed. Example: package "com.a" with class "com.a.Main" gives component
    // com.a/com.a.Main.
    public static Intent getAppIntent(Context context, Intent openIntent) {
        String packageName = openIntent.getStringExtra(NINE_CARD_EXTRA_PACKAGE_NAME);
        String className = null;
        if (openIntent.hasExtra(NINE_CARD_EXTRA_CLASS_NAME)) {
            className = openIntent.getStringExtra(NINE_CARD_EXTRA_CLASS_NAME);
        }
        Intent intent;
        if (TextUtils.isEmpty(className)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    // Same choice as getAppIntent, but reads package and class from intentExtras, so it works on
    // an intent rebuilt by fromJson; a non-String value there throws ClassCastException.
    public static Intent getAppNineCardIntent(Context context, NineCardIntent openIntent) {
        String packageName = (String) openIntent.getIntentExtras().get(NINE_CARD_EXTRA_PACKAGE_NAME);
        String className = null;
        if (openIntent.getIntentExtras().containsKey(NINE_CARD_EXTRA_CLASS_NAME)) {
            className = (String) openIntent.getIntentExtras().get(NINE_CARD_EXTRA_CLASS_NAME);
        }
        Intent intent;
        if (TextUtils.isEmpty(className)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    // Returns a two-element array, package at index 0 and class at 1, each null when its key is
    // absent from intentExtras; the Bundle is not consulted.
    public String[] extractPackageAndClassName() {
        String[] out = new String[2];
        out[0] = getIntentExtras().containsKey(NINE_CARD_EXTRA_PACKAGE_NAME) ?
                (String) getIntentExtras().get(NINE_CARD_EXTRA_PACKAGE_NAME) : null;
        out[1] = getIntentExtras().containsKey(NINE_CARD_EXTRA_CLASS_NAME) ?
                (String) getIntentExtras().get(NINE_CARD_EXTRA_CLASS_NAME) : null;
        return out;
    }

    // Writes to the map and the Bundle together so getExtra and the platform see the same value.
    public void put(String key, String value) {
        intentExtras.put(key, value);
        putExtra(key, value);
    }

    // Reads only intentExtras, returning null for a missing key or a null map; a value added only
    // through putExtra is invisible here until toJson copies it in.
    @Override
    public Object getExtra(String extra) {
        Object out = null;
        if (getIntentExtras() != null && getIntentExtras().containsKey(extra)) {
            out = getIntentExtras().get(extra);
        }
        return out;
    }

    // Adds each category in order; a null list changes nothing, and a repeated category is kept
    // once because the Intent stores categories as a set.
    public void setCategories(List<String> categories) {
        if (categories != null) {
            for (String category : categories) {
                addCategory(category);
            }
        }
    }

    // Serializes this intent after changing it: the three steps below fill the fields that stand
    // in for the ignored Bundle, data and component, so they must run before writeValueAsString.
    // Returns null, after logging, when Jackson fails.
    public String toJson() {
        String out;
        try {
            if (getExtras() != null) {
                // Bundle entries overwrite map entries with the same key; Uri values are stored as
                // their string form, so they come back as plain String extras.
                for (String key : getExtras().keySet()) {
                    Object object = getExtras().get(key);
                    if (object != null && Uri.class.isAssignableFrom(object.getClass())) {
                        Uri uri = (Uri) object;
                        object = uri.toString();
                    }
                    intentExtras.put(key, object);
                }
            }

            if (!TextUtils.isEmpty(getDataString())) {
                setDataExtra(getDataString());
            }

            if (getComponent() != null) {
                // Both names are taken together from the component, so fromJson, which needs both
                // to be non-empty, can rebuild it.
                setPackageName(getComponent().getPackageName());
                setClassName(getComponent().getClassName());
            }

            out = mapper.writeValueAsString(this);
        } catch (IOException e) {
            Crashlytics.logException(e);
            out = null;
        }
        return out;
    }

    // Parses the JSON, then restores the data URI, the component and the Bundle from the plain
    // fields. Any failure is logged and the intent built so far is returned, which is an empty one
    // if parsing itself failed.
    public final static NineCardIntent fromJson(String json) {
        NineCardIntent out = new NineCardIntent();
        try {
            out = mapper.readValue(json, NineCardIntent.class);

            if (!TextUtils.isEmpty(out.getDataExtra())) {
                out.setData(Uri.parse(out.getDataExtra()));
            }

            if (!TextUtils.isEmpty(out.getPackageName())
                    && !TextUtils.isEmpty(out.getClassName())) {
                ComponentName componentName = new ComponentName(out.getPackageName(), out.getClassName());
                out.setComponent(componentName);
            }

            if (out.getIntentExtras() != null) {
                for (String key : out.getIntentExtras().keySet()) {
                    Object object = out.getIntentExtras().get(key);
                    // Each map value is put back into the Bundle through the overload for its
                    // runtime type, and the first matching test wins. Parcelable is checked first
                    // and String before CharSequence, so a String uses the String overload; a
                    // value that matches no test stays only in the map.
                    if (object instanceof Parcelable) {
                        out.putExtra(key, (Parcelable) object);
                    } else if (object instanceof Integer) {
                        out.putExtra(key, (Integer) object);
                    } else if (object instanceof String) {
                        out.putExtra(key, (String) object);
                    } else if (object instanceof Long) {
                        out.putExtra(key, (Long) object);
                    } else if (object instanceof Double) {
                        out.putExtra(key, (Double) object);
                    } else if (object instanceof Boolean) {
                        out.putExtra(key, (Boolean) object);
                    } else if (object instanceof Bundle) {
                        out.putExtra(key, (Bundle) object);
                    } else if (object instanceof Byte) {
                        out.putExtra(key, (Byte) object);
                    } else if (object instanceof Character) {
                        out.putExtra(key, (Character) object);
                    } else if (object instanceof Short) {
                        out.putExtra(key, (Short) object);
                    } else if (object instanceof Float) {
                        out.putExtra(key, (Float) object);
                    } else if (object instanceof CharSequence) {
                        out.putExtra(key, (CharSequence) object);
                    } else if (object instanceof Parcelable[]) {
                        out.putExtra(key, (Parcelable[]) object);
                    } else if (object instanceof Boolean[]) {
                        out.putExtra(key, (Boolean[]) object);
                    } else if (object instanceof Byte[]) {
                        out.putExtra(key, (Byte[]) object);
                    } else if (object instanceof Short[]) {
                        out.putExtra(key, (Short[]) object);
                    } else if (object instanceof Character[]) {
                        out.putExtra(key, (Character[]) object);
                    } else if (object instanceof Integer[]) {
                        out.putExtra(key, (Integer[]) object);
                    } else if (object instanceof Long[]) {
                        out.putExtra(key, (Long[]) object);
                    } else if (object instanceof Float[]) {
                        out.putExtra(key, (Float[]) object);
                    } else if (object instanceof Double[]) {
                        out.putExtra(key, (Double[]) object);
                    } else if (object instanceof String[]) {
                        out.putExtra(key, (String[]) object);
                    } else if (object instanceof CharSequence[]) {
                        out.putExtra(key, (CharSequence[]) object);
                    }
                }
            }
        } catch (IOException e) {
            // Jackson's IOException and any other exception end the same way: logged, with out
            // returned as it stands.
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return out;
    }

    public Map<String, Object> getIntentExtras() {
        return intentExtras;
    }

    public void setIntentExtras(Map<String, Object> intentExtras) {
        this.intentExtras = intentExtras;
    }

    public String getDataExtra() {
        return dataExtra;
    }

    public void setDataExtra(String dataExtra) {
        this.dataExtra = dataExtra;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }


    // The launcher's own actions go out as broadcasts for an in-app receiver, under its own
    // permission; anything else starts an activity, and a missing or forbidden target is logged
    // instead of thrown.
    public void execute(Context context) {
        // A null action matches none of the five constants and goes to startActivity.
        String action = getAction();
        if (OPEN_APP.equals(action) || OPEN_RECOMMENDED_APP.equals(action)
                || OPEN_PHONE.equals(action) || OPEN_EMAIL.equals(action)
                || OPEN_SMS.equals(action)) {
            context.sendBroadcast(this, Manifest.permission.OPEN_CARDS);
        } else {
            try {
                context.startActivity(this);
            } catch (ActivityNotFoundException e) {
                Crashlytics.logException(e);
            } catch (SecurityException e) {
                Crashlytics.logException(e);
            }
        }
    }
}
