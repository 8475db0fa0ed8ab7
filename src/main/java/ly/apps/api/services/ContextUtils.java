/*
 * Resolves Android resources and theme attributes by name at runtime, looking identifiers up with
 * Resources.getIdentifier in the app's own package and falling back to the base context, a default
 * value, null or an empty string when a name does not resolve. A theme name is turned into a
 * ContextThemeWrapper, and theme attributes are read through that wrapper's theme, so one style
 * can steer strings, colors, dimensions and layout inflation. Device type, read from the
 * "device_type" string resource, and the current orientation together pick one of six
 * device/orientation keys, which choose a layout decorator or a per-device theme suffix and column
 * count. The *ViewFromTheme methods follow a two-step chain: a theme attribute names a style, and
 * one custom attribute is then read from that style and mapped to an enum, string, id or flag. It
 * also hands out stable per-name request codes and converts between dp and px.
 */
package ly.apps.api.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ly.apps.api.enums.TypeDevice;
import ly.apps.api.enums.TypeDisplayElement;
import ly.apps.api.enums.TypeSpannableElement;
import ly.apps.api.request.LayoutLocationRequest;
import ly.apps.api.services.modules.App;
import ly.apps.api.services.modules.ListDeviceProperties;

import roboguice.inject.ContextSingleton;

/**
 * One instance per Context under RoboGuice, so the request-code map below is shared by every
 * caller using the same context.
 */
@ContextSingleton
public class ContextUtils {

	//dados sobre o app
	@Inject App app;
	/**
	 * Base context received by the constructor; every lookup without a resolvable theme goes
	 * through it.
	 */
	private Context context;
	/**
	 * Fallback inflater returned by the inflater methods when the theme does not resolve to a
	 * style.
	 */
	@Inject LayoutInflater layoutInflater;
	
	//map de codigo de chamado dinamico
	private AtomicInteger requestCodeGenerator = new AtomicInteger(50000);
	/**
	 * Remembers the code already given to each name. Codes come from the counter above via
	 * incrementAndGet, so the first code handed out is 50001.
	 */
	private Map<String, Integer> requestCodesMap = new HashMap<String, Integer>();
	
	/**
	 * Only the context is passed in through the constructor; the app and layoutInflater fields are
	 * injected after construction, so they cannot be used here.
	 */
	@Inject
	public ContextUtils(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return context;
	}
	
	/**
	 * Returns 0 when no style with that name exists in the app package, which is how callers test
	 * whether a theme name is valid.
	 */
	public int getThemeIdentifier(String theme){
		return getContext().getResources().getIdentifier(theme, "style", getContext().getPackageName());
	}
	
	/**
	 * Recupera contexto com tema
	 */
	public Context getContextTheme(String theme){
		// Returns null for an unknown theme; the *ViewFromTheme methods then give their defaults.
		Context cnt = null;
		// Same lookup as getThemeIdentifier; a new wrapper is built on every call, so nothing is
		// cached between lookups.
		int themeId = getContext().getResources().getIdentifier(theme, "style", getContext().getPackageName());
		// getIdentifier yields 0 for an unknown name, so only a real style id gets a wrapper.
		if(themeId > 0){
			cnt = new ContextThemeWrapper(getContext(), themeId);
		}
		return cnt;
	}
	
	/**
	 * Recupera string do melhor decorator para o tipo de device corrente
	 */
	public String getBestDeviceForDecorator(LayoutLocationRequest layoutLocationRequest){
		// Stays empty when the device type is none of the three handled types.
		String decorator = "";
		TypeDevice typeDevice = getTypeDevice();
		if(typeDevice.equals(TypeDevice.MOBILE)){
			// Any orientation other than landscape, including an undefined one, takes the portrait
			// branch.
			if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				decorator = layoutLocationRequest.getMobileLandscape();
			}else{
				decorator = layoutLocationRequest.getMobilePortrait();
			}
		}else if(typeDevice.equals(TypeDevice.TABLET_7)){
			
			if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				decorator = layoutLocationRequest.getTablet7Landscape();
			}else{
				decorator = layoutLocationRequest.getTablet7Portrait();
			}
		}else if(typeDevice.equals(TypeDevice.TABLET_10)){
			
			if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				decorator = layoutLocationRequest.getTablet10Landscape();
			}else{
				decorator = layoutLocationRequest.getTablet10Portrait();
			}
		}
		return decorator;
	}
	
	/**
	 * Verifica as configurações de tema e colunas para o tipo de 
	 * screen e orientação
	 */
	public ListDeviceProperties getBestDeviceProperties(String theme){
		// Returned with nothing set when no key is chosen below.
		ListDeviceProperties listDeviceProperties = new ListDeviceProperties();
		TypeDevice typeDevice = getTypeDevice();
		// Remains null only if the device type matches none of the branches, which skips the theme
		// and column lookups.
		String key = null;
		if(typeDevice.equals(TypeDevice.MOBILE)){
			if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				key = "mobile_landscape";
			}else{
				key = "mobile_portrait";
			}
		}else if(typeDevice.equals(TypeDevice.TABLET_7)){
			if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				key = "tablet7_landscape";
			}else{
				key = "tablet7_portrait";
			}
		}else if(typeDevice.equals(TypeDevice.TABLET_10)){
			if(getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				key = "tablet10_landscape";
			}else{
				key = "tablet10_portrait";
			}
		}
		if(!TextUtils.isEmpty(key)){
			// E.g. theme "AppTheme" on a TABLET_7 in landscape reads attribute
			// "config_tablet7_landscape_theme"; if it holds "Large", the device theme becomes
			// "AppTheme.Large". getStringFromTheme returns "" rather than null, so the plain theme
			// is kept when the attribute is absent.
			String tmpTheme = getStringFromTheme(theme, "config_"+key+"_theme");
			String deviceTheme = theme;
			if(!TextUtils.isEmpty(tmpTheme)){
				deviceTheme += "."+tmpTheme;
			}
			listDeviceProperties.setTheme(deviceTheme);
			
			// Columns are read from the base theme, not the suffixed device theme, and are 0 when
			// the attribute is missing.
			listDeviceProperties.setColumns(getIntegerResourceFromTheme(theme, "config_"+key+"_columns"));
		}
		return listDeviceProperties;
	}
	
	public TypeSpannableElement spannableViewFromTheme(String theme, String styleThemeResource) {
		TypeSpannableElement spannableElement;
		// styleThemeResource names a theme attribute whose value is a style id; the spannable flag
		// is then read from that style.
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("spannable") }; 

		Context cnt = getContextTheme(theme);
		if(cnt == null){
			spannableElement = TypeSpannableElement.YES;
		}else{
			// Reads the custom "spannable" attribute from the referenced style, resolved against
			// the wrapped theme.
			TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
			// Default 0 means an unset attribute maps to YES, the same as an unknown theme.
			int intSpannable = ta.getInt(0, 0);
			ta.recycle();
			
			if(intSpannable == 0){
				spannableElement = TypeSpannableElement.YES;
			}else if(intSpannable == 1){
				spannableElement = TypeSpannableElement.NO;
			}else if(intSpannable == 2){
				spannableElement = TypeSpannableElement.REMOVE_LISTENERS;
			}else{
				// Any value outside 0 to 2 also falls back to YES.
				spannableElement = TypeSpannableElement.YES;
			}
		}
		return spannableElement;
	}
	
	public String typeAssetViewFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("typeAsset") }; 

		Context cnt = getContextTheme(theme);
		// Null for an unknown theme; getString below also yields null when the style does not set
		// typeAsset.
		if(cnt == null) return null;
		TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
		String assetPath = ta.getString(0);
		ta.recycle();
		
		return assetPath;
	}
	
	public String trueTypeFontViewFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("trueTypeFont") }; 

		Context cnt = getContextTheme(theme);
		if(cnt == null) return null;
		TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
		// Null when the style does not set trueTypeFont.
		String trueTypeFont = ta.getString(0);
		ta.recycle();
		
		return trueTypeFont;
	}
	
	public String imageTransformationViewFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("imageTransformation") }; 

		Context cnt = getContextTheme(theme);
		if(cnt == null) return null;
		TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
		// Null when the style does not set imageTransformation.
		String imageTransformation = ta.getString(0);
		ta.recycle();
		
		return imageTransformation;
	}
	
	public int imagePlaceholderViewFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("imagePlaceholder") }; 

		// Stays 0 for an unknown theme or when the style sets no placeholder, so callers should
		// treat 0 as "no drawable".
		int imagePlaceholderResourceId = 0;
		Context cnt = getContextTheme(theme);
		
		if(cnt != null){
			TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
			imagePlaceholderResourceId = ta.getResourceId(0, 0);
			ta.recycle();
		}
		
		return imagePlaceholderResourceId;
	}
	
	public int imageErrorViewFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("imageError") }; 

		// 0 when the theme is unknown or no error drawable is set.
		int imageErrorResourceId = 0;
		Context cnt = getContextTheme(theme);
		
		if(cnt != null){
			TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
			imageErrorResourceId = ta.getResourceId(0, 0);
			ta.recycle();
		}
		
		return imageErrorResourceId;
	}
	
	public boolean fadeViewFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("imageFade") }; 

		// Off unless the theme resolves and the style sets imageFade to true.
		boolean fade = false;
		Context cnt = getContextTheme(theme);
		
		if(cnt != null){
			TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
			fade = ta.getBoolean(0, false);
			ta.recycle();
		}
		
		return fade;
	}
	
	public TypeDisplayElement displayViewFromTheme(String theme, String styleThemeResource) {
		TypeDisplayElement displayElement;
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("display") }; 

		Context cnt = getContextTheme(theme);
		if(cnt == null){
			displayElement = TypeDisplayElement.ALWAYS;
		}else{
			TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
			// Default 1 means an unset attribute maps to ALWAYS. The mapping is 0 NEVER, 1 ALWAYS,
			// 2 ALWAYS_WITH_NOT_FOUND_DRAWABLE, 3 ONLY_IF_EXIST; e.g. a style value of 3 gives
			// ONLY_IF_EXIST.
			int intDisplay = ta.getInt(0, 1);
			ta.recycle();
			
			if(intDisplay == 0){
				displayElement = TypeDisplayElement.NEVER;
			}else if(intDisplay == 1){
				displayElement = TypeDisplayElement.ALWAYS;
			}else if(intDisplay == 2){
				displayElement = TypeDisplayElement.ALWAYS_WITH_NOT_FOUND_DRAWABLE;
			}else if(intDisplay == 3){
				displayElement = TypeDisplayElement.ONLY_IF_EXIST;
			}else{
				// Values outside 0 to 3 fall back to ALWAYS.
				displayElement = TypeDisplayElement.ALWAYS;
			}
		}
		return displayElement;
	}
	
	public int displayIfNotFoundDrawableFromTheme(String theme, String styleThemeResource) {
		int styleThemeResourceId = getResourceFromTheme(theme, styleThemeResource);
		int[] attrs = new int[] { getAttrIdentifier("displayIfNotFoundDrawable") }; 

		// Drawable shown in the ALWAYS_WITH_NOT_FOUND_DRAWABLE case; 0 when the theme is unknown
		// or the attribute is unset.
		int resourceId = 0;
		Context cnt = getContextTheme(theme);
		
		if(cnt != null){
			TypedArray ta = cnt.obtainStyledAttributes(styleThemeResourceId, attrs);
			resourceId = ta.getResourceId(0, 0);
			ta.recycle();
		}
		
		return resourceId;
	}
	
	public LayoutInflater replaceLayoutInflaterByComponent(String componentId){
		LayoutInflater inflater;
		
		// The theme comes from the component's configuration held by the injected app, so app must
		// be injected before this is called.
		String theme = app.getTheme(componentId);
		Context cnt = getContextTheme(theme);
		if(cnt != null){
			// The inflater obtained from a ContextThemeWrapper is bound to that wrapper, so views
			// it inflates pick up the theme's styles.
			inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}else{
			inflater = this.layoutInflater;
		}
		return inflater;
	}
	
	public LayoutInflater replaceLayoutInflaterIfThemeExist(String theme){
		LayoutInflater inflater;
		Context cnt = getContextTheme(theme);
		if(cnt != null){
			inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}else{
			inflater = this.layoutInflater;
		}
		return inflater;
	}
	
	/**
	 * Same as the single-argument form, except the caller supplies the fallback inflater instead
	 * of the injected one.
	 */
	public LayoutInflater replaceLayoutInflaterIfThemeExist(LayoutInflater layoutInflater, String theme){
		LayoutInflater inflater;
		Context cnt = getContextTheme(theme);
		if(cnt != null){
			inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}else{
			inflater = layoutInflater;
		}
		return inflater;
	}
	
	public LayoutInflater getLayoutInflaterTheme(String theme){
		LayoutInflater inflater;
		Context cnt = getContextTheme(theme);
		if(cnt != null){
				inflater = (LayoutInflater) cnt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}else{
				// Unlike the replace* methods, the fallback here is a fresh inflater from the base
				// context rather than the injected field.
				inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return inflater;
	}
	
	/**
	 * Verifica no mapa se ja existe codigo para o request requisitado
	 * se não, ira criar e incremetar o nome requestCodeGenerator
	 */
	public int getRequestCode(String name){
		// A null name is a valid HashMap key, so it gets a code like any other name.
		Integer integer = requestCodesMap.get(name);
		if(integer == null){
			// E.g. getRequestCode("a") returns 50001, a later "b" returns 50002, and "a" again
			// returns 50001.
			integer = requestCodeGenerator.incrementAndGet();
			requestCodesMap.put(name, integer);
		}
		return integer;
	}

	public Resources.Theme getThemePackage() {
        try {
            // Reads the theme declared for the application in its package info.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Changes the theme of the shared base context itself, which affects every later
            // lookup that goes through context.getTheme().
            context.setTheme(info.applicationInfo.theme);
        } catch (PackageManager.NameNotFoundException e1) {
            // On failure the theme is left as it was and the current theme is still returned.
            e1.printStackTrace();
        }
        return context.getTheme();
	}

	public TypeDevice getTypeDevice() {
		// Default used when the resource is missing or names no known type.
		TypeDevice typeDevice = TypeDevice.MOBILE;
		// getString returns the name itself when no such string resource exists, so a missing
		// resource yields "device_type" here rather than null.
		String typeDeviceString = getString("device_type");
		if(!TextUtils.isEmpty(typeDeviceString)){
			try {
				// The value is upper-cased before matching, e.g. "tablet_7" becomes TABLET_7; a
				// value with no matching constant throws, which is caught and leaves MOBILE.
				typeDevice = TypeDevice.valueOf(typeDeviceString.toUpperCase());
			} catch (Exception e) {
			}
		}
		return typeDevice;
	}
	
	public int getOrientation(){
		// One of the Configuration.ORIENTATION_* constants; only ORIENTATION_LANDSCAPE is tested
		// by the device methods.
		return getContext().getResources().getConfiguration().orientation;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getResourceFromTheme(String theme, String resourceName){
		// 0 means the attribute does not exist or holds no resource reference.
		int obj = 0;
		Context contextResources = context;
		// A theme that names no style falls back to the base context, so the *ViewFromTheme callers
		// reach their own unknown-theme defaults.
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		// The attribute name is always resolved in the app package, whichever context is used.
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			// Reads the attribute's value from the chosen theme; getResourceId returns the
			// referenced id, not the resource contents.
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			obj = attrs.getResourceId(0, 0);
			attrs.recycle();
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getResourceFromTheme(String resourceName){
		// A null theme skips the wrapper and reads from the base context's current theme.
		return getResourceFromTheme(null, resourceName);
	}
	
	public int getAnimationResource(String animationResource){
		// 0 when no animation with that name exists.
		return context.getResources().getIdentifier(animationResource, "anim", context.getPackageName());
	}
	
	public int getIntegerResourceFromTheme(String theme, String resourceName){
		int obj = 0;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			// 0 when the attribute is absent or unset, which cannot be told apart from a real 0.
			obj = attrs.getInt(0, 0);
			attrs.recycle();
		}
		return obj;
	}
	
	public int getIntegerResourceFromTheme(String resourceName){
		return getIntegerResourceFromTheme(null, resourceName);
	}
	
	/**
	 * Recupera valor do tema
	 */
	public String getStringWithArgsFromThemeAware(String theme, String resourceName, Object... args){
		// Returns "" rather than null when nothing resolves.
		String obj = "";
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedValue outValue = new TypedValue();
			// References are not resolved here (false), so the value is read as stored on the
			// theme.
			contextResources.getTheme().resolveAttribute(resource, outValue, false);
			if(outValue.resourceId > 0){
				// Context.getString formats with the args, e.g. a string "%1$d items" with
				// argument 3 gives "3 items".
				obj = contextResources.getString(outValue.resourceId, args);
			}
			// When the first attempt produced nothing, the id is read again through
			// obtainStyledAttributes as a second route to the same string.
			if(TextUtils.isEmpty(obj)){
				TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
				int idString = attrs.getResourceId(0, 0);
				if(idString > 0){
					obj = contextResources.getString(idString, args);
				}
				attrs.recycle();
			}
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public String getStringWithArgsFromTheme(String resourceName, Object... args){
		return getStringWithArgsFromThemeAware(null, resourceName, args);
	}
	
	public String getStringWithArgs(String resourceName, Object... args){
		String obj = "";
		// Reads a plain string resource, not a theme attribute.
		int resource = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		if(resource > 0){
			obj = context.getString(resource, args);
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public String getStringFromTheme(String theme, String resourceName){
		String obj = null;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedValue outValue = new TypedValue();
			contextResources.getTheme().resolveAttribute(resource, outValue, false);
			// Handles an attribute holding a literal string rather than a reference.
			if(outValue.string != null){
				obj = outValue.string.toString();
			}
			// Otherwise TypedArray.getString resolves a referenced string resource.
			if(obj == null){
				TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
				obj = attrs.getString(0);
				attrs.recycle();
			}
		}
		// Normalized to "" so callers can test with TextUtils.isEmpty without a null check.
		if(obj == null){
			obj = "";
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public String getStringFromTheme(String resourceName){
		return getStringFromTheme(null, resourceName);
	}
	
	/**
	 * Recupera valor do tema
	 */
	public CharSequence[] getArrayFromTheme(String theme, String resourceName){
		// Null when the attribute is missing or holds no array.
		CharSequence[] obj = null;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			obj = attrs.getTextArray(0);
			attrs.recycle();
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public CharSequence[] getArrayFromTheme(String resourceName){
		return getArrayFromTheme(null, resourceName);
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getDrawableResourceFromTheme(String theme, String resourceName){
		int obj = 0;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			// Returns the drawable's id, not the drawable; 0 when absent.
			obj = attrs.getResourceId(0, 0);
			attrs.recycle();
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getDrawableResourceFromTheme(String resourceName){
		return getDrawableResourceFromTheme(null, resourceName);
	}
	
	public int getDrawableResource(String resourceName){
		return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
	}
	
	public boolean existDrawableResource(String resourceName) {
		// True only when a drawable with that exact name exists in the app package.
		return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()) > 0;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getColorResourceFromTheme(String theme, String resourceName){
		int obj = 0;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			// Returns an ARGB color; the default 0 is fully transparent, so a missing attribute
			// and a transparent color look the same.
			obj = attrs.getColor(0, 0);
			attrs.recycle();
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getColorResourceFromTheme(String resourceName){
		return getColorResourceFromTheme(null, resourceName);
	}
	
	public boolean existColorResource(String resourceName) {
		return context.getResources().getIdentifier(resourceName, "color", context.getPackageName()) > 0;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public float getDimensionResourceFromTheme(String theme, String resourceName){
		float obj = 0;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			// getDimension converts to pixels using the current display metrics; 0 when the
			// attribute is absent.
			obj = attrs.getDimension(0, 0);
			attrs.recycle();
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public float getDimensionResourceFromTheme(String resourceName){
		return getDimensionResourceFromTheme(null, resourceName);
	}
	
	/**
	 * Recupera dimensão dos recursos
	 */
	public float getDimensionResource(String theme, String resourceName){
		float obj = 0;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		// Reads a dimen resource directly by name, not through a theme attribute.
		int resource = contextResources.getResources().getIdentifier(resourceName, "dimen", context.getPackageName());
		if(resource > 0){
			// Already in pixels, scaled for the display.
			obj = contextResources.getResources().getDimension(resource);
		}
		return obj;
	}
	
	/**
	 * Recupera dimensão dos recursos
	 */
	public float getDimensionResource(String resourceName){
		return getDimensionResource(null, resourceName);
	}
	
	public boolean existDimensionResource(String resourceName) {
		return context.getResources().getIdentifier(resourceName, "dimen", context.getPackageName()) > 0;
	}
	
	/**
	 * Recupera dimensão dos recursos como tamanho de layout
	 */
	public int getDimensionResourceAsSizeLayout(String theme, String resourceName){
		// WRAP_CONTENT (-2) is returned when the dimen is missing, so the result can go straight
		// into layout params.
		int obj = LayoutParams.WRAP_CONTENT;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "dimen", context.getPackageName());
		if(resource > 0){
			// The cast truncates, e.g. 10.7px becomes 10.
			obj = (int) contextResources.getResources().getDimension(resource);
		}
		return obj;
	}
	
	/**
	 * Recupera dimensão dos recursos como tamanho de layout
	 */
	public int getDimensionResourceAsSizeLayout(String resourceName){
		return getDimensionResourceAsSizeLayout(null, resourceName);
	}
	
	/**
	 * Recupera valor do tema
	 */
	public int getDimensionResourceAsSizeLayoutFromTheme(String theme, String resourceName){
		int obj = LayoutParams.WRAP_CONTENT;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			// WRAP_CONTENT doubles as the getDimension default, so an unset attribute also yields
			// -2.
			obj = (int) attrs.getDimension(0, LayoutParams.WRAP_CONTENT);
			attrs.recycle();
		}
		return obj;
	}
	
	public int getDimensionResourceAsSizeLayoutFromTheme(String resourceName){
		return getDimensionResourceAsSizeLayoutFromTheme(null, resourceName);
	}
	
	/**
	 * Recupera valor do tema
	 */
	public boolean getBooleanResourceFromTheme(String theme, String resourceName){
		boolean obj = false;
		Context contextResources = context;
		if(!TextUtils.isEmpty(theme) && getThemeIdentifier(theme) > 0){
			contextResources = getContextTheme(theme);
		}
		int resource = contextResources.getResources().getIdentifier(resourceName, "attr", context.getPackageName());
		if(resource > 0){
			TypedArray attrs = contextResources.getTheme().obtainStyledAttributes(new int[]{resource});
			// false when the attribute is absent or unset.
			obj = attrs.getBoolean(0, false);
			attrs.recycle();
		}
		return obj;
	}
	
	/**
	 * Recupera valor do tema
	 */
	public boolean getBooleanResourceFromTheme(String resourceName){
		return getBooleanResourceFromTheme(null, resourceName);
	}
	
	public boolean getBooleanResource(String resourceName){
		boolean obj = false;
		// A missing bool resource gives false; use existBooleanResource to tell it from a real
		// false.
		int resource = context.getResources().getIdentifier(resourceName, "bool", context.getPackageName());
		if(resource > 0){
			obj = context.getResources().getBoolean(resource);
		}
		return obj;
	}
	
	public boolean existBooleanResource(String resourceName){
		return context.getResources().getIdentifier(resourceName, "bool", context.getPackageName()) > 0;
	}
	
	public Bitmap getDrawableResourceFromThemeAsBitmap(String resourceName){
		Bitmap bitmap = null;
		// Resolves the drawable through the base theme only.
		int resource = getDrawableResourceFromTheme(resourceName);
		if(resource > 0){
			try {
				// Decoding can run out of memory on large images; the error is caught so the
				// caller gets null instead of a crash.
				bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	public Bitmap getDrawableResourceAsBitmap(String resourceName){
		Bitmap bitmap = null;
		int resource = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
		if(resource > 0){
			try {
				// Null is returned both when the name does not exist and when decoding runs out of
				// memory.
				bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	public String getStringResource(String resourceName){
		// Null when no string with that name exists; getString(String) builds on this to fall back
		// to the name.
		String obj = null;
		int resource = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		if(resource > 0){
			obj = context.getString(resource);
		}
		return obj;
	}
	
	public String getStringResource(String resourceName, String... args){
		String obj = null;
		int resource = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		if(resource > 0){
			// The args are passed as format arguments to the string.
			obj = context.getString(resource, args);
		}
		return obj;
	}
	
	public int getStringIdentifier(String resource){
		return context.getResources().getIdentifier(resource, "string", context.getPackageName());
	}
	
	public int getStyleResourceFromTheme(String resource){
		int obj = 0;
		// Always uses the base context's theme; there is no theme parameter.
		int resourceId = context.getResources().getIdentifier(resource, "attr", context.getPackageName());
		if(resourceId > 0){
			TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{resourceId});
			obj = attrs.getResourceId(0, 0);
			attrs.recycle();
		}
		return obj;
	}
	
	public int getStyleIdentifier(String resource){
		return context.getResources().getIdentifier(resource, "style", context.getPackageName());
	}
	
	public boolean existStringResource(String resource) {
		return context.getResources().getIdentifier(resource, "string", context.getPackageName()) > 0;
	}
	
	public int getIdIdentifier(String resource) {
		return context.getResources().getIdentifier(resource, "id", context.getPackageName());
	}
	
	public int getAndroidIdIdentifier(String resource) {
		// A fully qualified "android:id/" name with no type or package resolves framework ids,
		// e.g. "list" gives android.R.id.list.
		return context.getResources().getIdentifier("android:id/"+resource, null, null);
	}
	
	public int getRegionIdentifier(String region) {
		// Name is lower-cased and prefixed, e.g. "Header" looks up id "region_header"; region must
		// not be null.
		return context.getResources().getIdentifier("region_"+region.toLowerCase(), "id", context.getPackageName());
	}
	
	public int getDecoratorIdentifier(String decorator) {
		// E.g. "Main" looks up id "decorator_main"; decorator must not be null.
		return context.getResources().getIdentifier("decorator_"+decorator.toLowerCase(), "id", context.getPackageName());
	}
	
	public int getAttrIdentifier(String attr) {
		// The attribute ids used by the *ViewFromTheme methods come from here; 0 when the
		// attribute is not declared.
		return context.getResources().getIdentifier(attr, "attr", context.getPackageName());
	}
	
	public String getString(String id){
		String string = null;
		// Null or empty id gives null; otherwise the resource text, or the id itself when no
		// resource matches, so literal text passes through unchanged.
		if(!TextUtils.isEmpty(id)){
			string = getStringResource(id);
			if(string == null){
				string = id;
			}
		}
		return string;
	}
	
	public String getString(String id, String... args){
		// Unlike the one-argument form there is no empty check; a missing resource returns the id
		// unformatted.
		String string = getStringResource(id, args);
		if(string == null){
			string = id;
		}
		return string;
	}
	
	public int getIntResource(String resource, int defaultValue){
		Integer value = null;
		int resourceId =  context.getResources().getIdentifier(resource, "integer", context.getPackageName());
		if(resourceId > 0){
			value = context.getResources().getInteger(resourceId);
		}
		// The default is used only when the integer resource does not exist.
		return value != null ? value : defaultValue;
	}
	
	public String[] getArrayResource(String resource){
		// Empty array, never null, when the array resource is missing.
		String[] value = new String[0];
		int resourceId =  context.getResources().getIdentifier(resource, "array", context.getPackageName());
		if(resourceId > 0){
			value = context.getResources().getStringArray(resourceId);
		}
		return value;
	}
	
	/**
	 * Math.round rounds half up, e.g. 3dp at density 1.5 is 4.5 and gives 5px.
	 */
	public int dpToPx(float dp){

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();       
		// Scales by the density bucket over 160; e.g. 10dp at densityDpi 320 gives 20px.
		int px = Math.round(dp*displayMetrics.density);
		return px;
	}

	/**
	 * Rounding means a round trip can drift, e.g. 5px at density 1.5 is 3.33 and gives 3dp, which
	 * converts back to 5px only by rounding 4.5 up.
	 */
	public int pxToDp(float px){

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Inverse of dpToPx with the same density factor; e.g. 20px at densityDpi 320 gives 10dp.
		int dp = Math.round(px/displayMetrics.density);
		return dp;
	}
}
