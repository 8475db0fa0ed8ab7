/*
 * Binds data to Android views according to per-style theme settings. Each public method asks
 * ContextUtils how a style should be shown (visibility rule, font, image options, link handling),
 * then fills, shows or hides the view. Every theme lookup goes through a check helper that
 * remembers the answer in a HashMap keyed by "theme_style", so init must run first to set the
 * theme and the component id that link clicks use. Image loading is handed to ImageService, button
 * and link clicks are dispatched through ModuleManager, and every public method returns this so
 * calls can be chained.
 */
package ly.apps.api.utils;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ly.apps.api.enums.TypeDisplayElement;
import ly.apps.api.enums.TypeSpannableElement;
import ly.apps.api.models.ActorType;
import ly.apps.api.request.MenuItemRequest;
import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;
import ly.apps.api.response.LinkResponse;
import ly.apps.api.services.AssetTransformer;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.images.ImageAttrs;
import ly.apps.api.services.images.ImageService;
import ly.apps.api.services.modules.ModuleManager;
import ly.apps.api.services.modules.RequestContext;

import roboguice.inject.ContextSingleton;

/**
 * Roboguice scope: one instance per Context, so the caches and the theme set by init are shared by
 * every caller in that context.
 */
@ContextSingleton
public class DisplayUtils {
    @Inject ModuleManager moduleManager;
    @Inject ImageService imageService;
    @Inject ContextUtils contextUtils;
    /**
     * Prefix of every cache key; before init it is null and keys read "null_style".
     */
    private String theme;
    //hashmap for not to read each time when display the value
    private HashMap<String, String> cacheFont = new HashMap<String, String>();
    /**
     * Each cache below belongs to one check helper; lookups use containsKey, so an answer stored
     * as null still counts as a hit and that theme value is only asked for once.
     */
    private HashMap<String, TypeDisplayElement> cacheDisplay = new HashMap<String, TypeDisplayElement>();
    private HashMap<String, String> cacheImageTransformation = new HashMap<String, String>();
    private HashMap<String, String> cacheTypeAsset = new HashMap<String, String>();
    private HashMap<String, Boolean> cacheImageFade = new HashMap<String, Boolean>();
    private HashMap<String, Integer> cacheImagePlaceholder = new HashMap<String, Integer>();
    private HashMap<String, Integer> cacheImageError = new HashMap<String, Integer>();
    private HashMap<String, Integer> cacheNotFoundDrawable = new HashMap<String, Integer>();
    private HashMap<String, TypeSpannableElement> cacheSpannable = new HashMap<String, TypeSpannableElement>();
    /**
     * Type given to the single generated thumb in setAsset and then passed as the type asset, so
     * the ImageAttrs type matches that thumb.
     */
    private static String KEY_THUMB_TRANSFORMATION_DEFAULT = "__transformation__";
    /**
     * Used only by the link click listener built in text(); set by init.
     */
    private String componentId;

    /**
     * Must be called before any display method, since every check helper builds its key from
     * theme; returns this so display calls can follow directly.
     */
    public DisplayUtils init(String componentId, String theme) {
        this.componentId = componentId;
        this.theme = theme;
        return this;
    }

    /**
     * Memoises displayViewFromTheme per theme and style; for example theme "dark" and style
     * "title" are stored under key "dark_title", and later calls with the same pair skip
     * ContextUtils.
     */
    private TypeDisplayElement checkDisplay(String style) {
        String key = String.format("%s_%s", theme, style);
        TypeDisplayElement display;
        if (cacheDisplay.containsKey(key)) {
            display = cacheDisplay.get(key);
        } else {
            display = contextUtils.displayViewFromTheme(theme, style);
            cacheDisplay.put(key, display);
        }
        return display;
    }

    /**
     * Same pattern for the font asset path used by setFont; an empty answer means no custom
     * typeface.
     */
    private String checkFont(String style) {
        String key = String.format("%s_%s", theme, style);
        String font;
        if (cacheFont.containsKey(key)) {
            font = cacheFont.get(key);
        } else {
            font = contextUtils.trueTypeFontViewFromTheme(theme, style);
            cacheFont.put(key, font);
        }
        return font;
    }
    /**
     * Same pattern for the type asset name; an empty answer lets setAsset try an image
     * transformation instead.
     */
    private String checkTypeAsset(String style) {
        String key = String.format("%s_%s", theme, style);
        String display;
        if (cacheTypeAsset.containsKey(key)) {
            display = cacheTypeAsset.get(key);
        } else {
            display = contextUtils.typeAssetViewFromTheme(theme, style);
            cacheTypeAsset.put(key, display);
        }
        return display;
    }
    /**
     * Same pattern for the transformation passed to AssetTransformer in setAsset.
     */
    private String checkTypeImageTransformation(String style) {
        String key = String.format("%s_%s", theme, style);
        String imageTransformation;
        if (cacheImageTransformation.containsKey(key)) {
            imageTransformation = cacheImageTransformation.get(key);
        } else {
            imageTransformation = contextUtils.imageTransformationViewFromTheme(theme, style);
            cacheImageTransformation.put(key, imageTransformation);
        }
        return imageTransformation;
    }
    /**
     * Same pattern for the link mode that text() uses to choose between spannable and plain text.
     */
    private TypeSpannableElement checkSpannable(String style) {
        String key = String.format("%s_%s", theme, style);
        TypeSpannableElement spannable;
        if (cacheSpannable.containsKey(key)) {
            spannable = cacheSpannable.get(key);
        } else {
            spannable = contextUtils.spannableViewFromTheme(theme, style);
            cacheSpannable.put(key, spannable);
        }
        return spannable;
    }
    /**
     * Same pattern for the placeholder resource id; the Integer read from the cache is unboxed to
     * int.
     */
    private int checkImagePlaceholder(String style) {
        String key = String.format("%s_%s", theme, style);
        int res;
        if (cacheImagePlaceholder.containsKey(key)) {
            res = cacheImagePlaceholder.get(key);
        } else {
            res = contextUtils.imagePlaceholderViewFromTheme(theme, style);
            cacheImagePlaceholder.put(key, res);
        }
        return res;
    }
    private int checkImageError(String style) {
        String key = String.format("%s_%s", theme, style);
        int res;
        if (cacheImageError.containsKey(key)) {
            res = cacheImageError.get(key);
        } else {
            res = contextUtils.imageErrorViewFromTheme(theme, style);
            cacheImageError.put(key, res);
        }
        return res;
    }
    /**
     * Same pattern for the fallback drawable id used by ALWAYS_WITH_NOT_FOUND_DRAWABLE in image().
     */
    private int checkNotFoundDrawable(String style) {
        String key = String.format("%s_%s", theme, style);
        int res;
        if (cacheNotFoundDrawable.containsKey(key)) {
            res = cacheNotFoundDrawable.get(key);
        } else {
            res = contextUtils.displayIfNotFoundDrawableFromTheme(theme, style);
            cacheNotFoundDrawable.put(key, res);
        }
        return res;
    }
    private boolean checkImageFade(String style) {
        String key = String.format("%s_%s", theme, style);
        boolean fade;
        if (cacheImageFade.containsKey(key)) {
            fade = cacheImageFade.get(key);
        } else {
            fade = contextUtils.fadeViewFromTheme(theme, style);
            cacheImageFade.put(key, fade);
        }
        return fade;
    }
    /**
     * Builds ImageAttrs for the style and hands the asset to ImageService. When the style names no
     * type asset but does name a transformation, the asset's thumb list is replaced by one thumb
     * whose URL AssetTransformer builds from the asset and transformation, and that thumb's type
     * becomes the type asset; the passed AssetResponse itself is changed.
     */
    private void setAsset(AssetResponse asset, ImageView view, String attrStyle) {
        String typeAsset = checkTypeAsset(attrStyle);

        if (TextUtils.isEmpty(typeAsset)) {//check if have transformation
            String transformation = checkTypeImageTransformation(attrStyle);
            if (!TextUtils.isEmpty(transformation)) {
                typeAsset = KEY_THUMB_TRANSFORMATION_DEFAULT;
                AssetThumbResponse assetThumbResponse = new AssetThumbResponse();
                assetThumbResponse.setType(KEY_THUMB_TRANSFORMATION_DEFAULT);
                assetThumbResponse.setUrl((new AssetTransformer(contextUtils.getContext()).asset(asset).transformation(transformation).build()));
                List<AssetThumbResponse> list = new ArrayList<AssetThumbResponse>(1);
                list.add(assetThumbResponse);
                asset.setThumbs(list);
            }
        }
        
        // Fade, placeholder and error resources all come from cached theme lookups for the same
        // style.
        ImageAttrs imageAttrs = new ImageAttrs();
        imageAttrs.setTypeAsset(typeAsset);
        imageAttrs.setFade(checkImageFade(attrStyle));
        imageAttrs.setPlaceholder(checkImagePlaceholder(attrStyle));
        imageAttrs.setError(checkImageError(attrStyle));
        imageService.setAssetResponse(asset, view, imageAttrs);
    }

    /**
     * Applies the style's display rule: NEVER only clears the bitmap; ALWAYS loads when the asset
     * has a URI; ONLY_IF_EXIST loads or cancels any pending display;
     * ALWAYS_WITH_NOT_FOUND_DRAWABLE loads or falls back to the style's not-found drawable.
     */
    public DisplayUtils image(ImageView view, AssetResponse asset, String attrStyle) {
        TypeDisplayElement type = checkDisplay(attrStyle);
        if (!type.equals(TypeDisplayElement.NEVER)) {
            view.setVisibility(View.VISIBLE);

            // With ALWAYS and no URI nothing is loaded or cancelled, so the view keeps whatever it
            // currently shows.
            if (asset != null && !TextUtils.isEmpty(asset.getUri()) && type.equals(TypeDisplayElement.ALWAYS))  {
                setAsset(asset, view, attrStyle);
            }

            if (type.equals(TypeDisplayElement.ONLY_IF_EXIST)) {
                if (asset != null && !TextUtils.isEmpty(asset.getUri())) {
                    setAsset(asset, view, attrStyle);
                } else {
                    imageService.cancelDisplay(view);
                }
            }
            
            if (type.equals(TypeDisplayElement.ALWAYS_WITH_NOT_FOUND_DRAWABLE)) {
                if (asset != null && !TextUtils.isEmpty(asset.getUri())) {
                    setAsset(asset, view, attrStyle);
                } else {
                    int res = checkNotFoundDrawable(attrStyle);
                    // A resource id above zero is shown; otherwise the view is hidden and any
                    // pending load cancelled.
                    if (res > 0) {
                        view.setImageResource(res);
                    } else {
                        view.setVisibility(View.GONE);
                        imageService.cancelDisplay(view);
                    }
                }
            }

        } else {
            view.setImageBitmap(null);
        }
        return this;
    }

    /**
     * Same rules for an image string passed to ImageService.setImage, but NEVER hides the view and
     * ALWAYS_WITH_NOT_FOUND_DRAWABLE gets no branch, leaving the view visible and unchanged.
     */
    public DisplayUtils image(ImageView view, String image, String attrStyle) {
        TypeDisplayElement type = checkDisplay(attrStyle);
        if (!type.equals(TypeDisplayElement.NEVER)) {

            view.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(image) && type.equals(TypeDisplayElement.ALWAYS))  {
                imageService.setImage(view, image);
            }

            if (type.equals(TypeDisplayElement.ONLY_IF_EXIST)) {
                if (image != null && !TextUtils.isEmpty(image)) {
                    imageService.setImage(view, image);
                } else {
                    imageService.cancelDisplay(view);
                }
            }

        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Same rules for a drawable resource name, resolved to an id through ContextUtils; an empty
     * name under ONLY_IF_EXIST still cancels any ImageService display on the view.
     */
    public DisplayUtils drawable(ImageView view, String drawable, String attrStyle) {
        TypeDisplayElement type = checkDisplay(attrStyle);
        if (!type.equals(TypeDisplayElement.NEVER)) {
            view.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(drawable) && type.equals(TypeDisplayElement.ALWAYS))  {
                view.setImageResource(contextUtils.getDrawableResource(drawable));
            }

            if (type.equals(TypeDisplayElement.ONLY_IF_EXIST)) {
                if (drawable != null && !TextUtils.isEmpty(drawable)) {
                    view.setImageResource(contextUtils.getDrawableResource(drawable));
                } else {
                    imageService.cancelDisplay(view);
                }
            }

        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    public DisplayUtils button(Button view, String text, String attrStyle) {
        TypeDisplayElement type = checkDisplay(attrStyle);
        if (!type.equals(TypeDisplayElement.NEVER)) {
            // Shows the button when text is non-empty, or when it is empty and the style is
            // ALWAYS; for example empty text with ONLY_IF_EXIST hides it.
            if (TextUtils.isEmpty(text) ? type.equals(TypeDisplayElement.ALWAYS) :true) {

                view.setVisibility(View.VISIBLE);
                // Font and text are applied only for non-empty text, so an ALWAYS button with
                // empty text keeps its previous label.
                if (!TextUtils.isEmpty(text)) {
                    setFont(view, attrStyle);
                    view.setText(text);
                }
            } else {
                view.setVisibility(View.GONE);
            }

        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Resolves the menu item's title through ContextUtils; a null item or empty title hides the
     * button. Otherwise the text is set through button(view, title, attrStyle) and a click
     * listener invokes ModuleManager with the request context and the item's event.
     */
    public DisplayUtils button(Button view, final MenuItemRequest menuItemRequest, final RequestContext requestContext, String attrStyle) {
        if (menuItemRequest != null) {
            String title = contextUtils.getString(menuItemRequest.getTitle());
            if (!TextUtils.isEmpty(title)) {

                // requestContext must be non-null here; its componentId is checked only when there
                // is a title to show.
                if (TextUtils.isEmpty(requestContext.getComponentId())) {
                    throw new IllegalArgumentException("You need componentId parameter in RequestContext if you want use action");
                }

                // The delegated button call can still hide the view when the style is NEVER, but
                // the click listener is attached anyway.
                view.setVisibility(View.VISIBLE);

                //set text
                button(view, title, attrStyle);

                //set action
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from the invoked module is printed and swallowed, so a
                        // failing action does not propagate out of onClick.
                        try {
                            moduleManager.invoke(contextUtils.getContext(), requestContext.getComponentId(), requestContext.getFragment(), requestContext.getRoot(), menuItemRequest.getEvent());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Uses spannable text when the actor has links for property and the style's mode is not NO.
     * Mode YES supplies a listener that sends the tapped LinkResponse to componentId, but only if
     * ModuleManager has a LinkResponse event configured for it; other modes pass a null listener,
     * so links are drawn but the touch handler ignores taps. Everything else goes to simpleText.
     */
    public DisplayUtils text(final ActorType actor, final TextView view, final String property, String text, String attrStyle) {
        TypeSpannableElement spannableElement = checkSpannable(attrStyle);
        if (actor.hasSpannableLinks(property) && !spannableElement.equals(TypeSpannableElement.NO)) {
            spannableText(view,
                    text, actor.getSpannableLinks(property),
                    attrStyle,
                    spannableElement.equals(TypeSpannableElement.YES) ? (new ClickSpan.OnClickListener() {
                @Override
                public void onClick(LinkResponse link) {
                    if (moduleManager.isEventConfigured(
                            componentId,
                            LinkResponse.class)) {

                        try {
                            moduleManager.invoke(contextUtils.getContext(), componentId, link, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }): null);
        } else {
            simpleText(view, text, attrStyle);
        }
        return this;
    }

    /**
     * Same show rule as button(String); the font is applied before visibility, even when an ALWAYS
     * view gets empty text and keeps its old content.
     */
    public DisplayUtils simpleText(TextView view, String text, String attrStyle) {
        TypeDisplayElement type = checkDisplay(attrStyle);
        if (!type.equals(TypeDisplayElement.NEVER)) {
            if (TextUtils.isEmpty(text) ? type.equals(TypeDisplayElement.ALWAYS) :true) {
                setFont(view, attrStyle);
                view.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(text)) {
                    view.setText(text);
                }
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Empty text hides the view under any non-NEVER rule. Otherwise each link becomes a ClickSpan
     * over its start and end offsets, and a touch listener maps each touch to a character offset
     * so the first span there fires.
     */
    public DisplayUtils spannableText(final TextView view, String text, List<LinkResponse> links, String attrStyle, final ClickSpan.OnClickListener listener) {
        TypeDisplayElement type = checkDisplay(attrStyle);
        if (!type.equals(TypeDisplayElement.NEVER)) {
            if (TextUtils.isEmpty(text)) {
                view.setVisibility(View.GONE);
            } else {
                setFont(view, attrStyle);
                view.setVisibility(View.VISIBLE);
                //add listener to textview
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean res = false;
                        if (listener != null) {
                            TextView widget = (TextView) v;
                            Object text = widget.getText();
                            // Wraps the text currently displayed as a Spannable so its
                            // ClickableSpans can be queried.
                            Spannable buffer = Spannable.Factory.getInstance().newSpannable((CharSequence) text);
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                                int x = (int) event.getX();
                                int y = (int) event.getY();

                                // Converts from view to layout coordinates: padding is subtracted
                                // and scroll added; for example a touch at x 50 with left padding
                                // 16 and no scroll becomes layout x 34.
                                x -= widget.getTotalPaddingLeft();
                                y -= widget.getTotalPaddingTop();

                                x += widget.getScrollX();
                                y += widget.getScrollY();

                                Layout layout = widget.getLayout();
                                // Finds the line at that height, then the character offset nearest
                                // to x on that line.
                                int line = layout.getLineForVertical(y);
                                int off = layout.getOffsetForHorizontal(line, x);

                                // A zero-width query returns every span covering the touched
                                // offset.
                                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                                // Both DOWN and UP over a span report the event as consumed, but
                                // only UP fires the click.
                                if (link.length != 0) {
                                    res = true;
                                    if (action == MotionEvent.ACTION_UP) {
                                        link[0].onClick(widget);
                                    }
                                }
                            }
                        }
                        return res;
                    }
                });
                //create spannable text
                SpannableString spannableText = new SpannableString(text);

                // links is iterated directly, so it must not be null when text is non-empty.
                for (LinkResponse link: links) {
                    try  {
                        // Offsets are cast from the response values to int; an out-of-range pair
                        // throws IndexOutOfBoundsException, which is printed and only that link is
                        // skipped.
                        spannableText.setSpan(new ClickSpan(view.getContext(), listener, link), (int) link.getStart(), (int) link.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                // BufferType.SPANNABLE keeps the spans on the text the touch listener reads back.
                view.setText(spannableText, TextView.BufferType.SPANNABLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Only the font name is cached; Typeface.createFromAsset runs on every call with a non-empty
     * name.
     */
    private void setFont(TextView view, String attrStyle) {
        String font = checkFont(attrStyle);
        if (!TextUtils.isEmpty(font)) {
            view.setTypeface(Typeface.createFromAsset(contextUtils.getContext().getAssets(), font));
        }
    }
    /**
     * Same as the TextView overload, for buttons.
     */
    private void setFont(Button view, String attrStyle) {
        String font = checkFont(attrStyle);
        if (!TextUtils.isEmpty(font)) {
            view.setTypeface(Typeface.createFromAsset(contextUtils.getContext().getAssets(), font));
        }
    }
}
