package ly.apps.api.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.annotation.Nullable;

import ly.apps.api.adapters.HolderLayout;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.inject.RoboInjector;

public class RenderView<Holder extends BindableRenderView<Result>, Result> {
	private Context context;

	private String componentId = null;

	private String theme = null;

	private Class<Holder> holderType;

	private LayoutInflater inflater;

	private Result data;

	private int layoutId;

	private Holder holder;
	/**
	 * {@link ViewMembersInjector} objects for the holder's fields annotated
	 * with {@code @InjectView}, which know how to inject views into them.
	 */
	protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<ViewMembersInjector>();

	public RenderView(Context context, Result data, Class<Holder> holderType, String componentId, String theme) {
		this.componentId = componentId;
		this.theme = theme;
		init(context, data, holderType);
	}

	/**
	 * Field scanning happens once here, so every later getView call reuses the same injector list.
	 */
	private void init(Context context, Result data, Class<Holder> holderType) {
		this.data = data;
		this.context = context;

		// Fail fast at construction rather than at first render, since the layout name can only
		// come from this annotation.
		if (!holderType.isAnnotationPresent(HolderLayout.class)) {
			throw new IllegalArgumentException(String.format(
					"%s is required in al Holder Types", HolderLayout.class
							.getName()));
		}

		HolderLayout holderLayoutAnnotation = (HolderLayout) holderType
				.getAnnotation(HolderLayout.class);
		String tag = holderLayoutAnnotation.layout();
		// getIdentifier returns 0 when no layout has that name; that is not caught here and only
		// surfaces when inflating.
		this.layoutId = context.getResources().getIdentifier(tag, "layout",
				context.getPackageName());
		this.holderType = holderType;

		// The theme applies only to the inflater's context; the unwrapped context is still used
		// for RoboGuice injection.
		if (theme != null) {
			int resTheme = context.getResources().getIdentifier(theme, "style",
					context.getPackageName());
			// Zero means the style name was not found, so an unknown theme silently falls back to
			// the plain context.
			if (resTheme > 0) {
				context = new ContextThemeWrapper(context, resTheme);
			}
		}

		this.inflater = LayoutInflater.from(context);

		this.prepareFields(holderType);
	}

	/**
	 * Get a new {@link BindableRenderView} instance when convertView is null
	 */
	protected Holder createNewViewHolder() {
		try {
			return (Holder) holderType.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get a new {@link View} for a Holder in Android custom listview
	 */
	protected View createNewView() {
		// No parent is passed, so layout params on the root element of the layout are not applied.
		return inflater.inflate(layoutId, null, false);
	}

	/**
	 * @return The {@link View} for the needed {@link Holder}
	 */
	public View getView() {
		View view = createNewView();

		// Each call replaces the stored holder, so bind() always targets the most recently created
		// view.
		holder = createNewViewHolder();

		injectViews(view, holder);

		// With null data the view is returned unbound; a later bind() fills it.
		if (data != null) {
			holder.bindView(data, componentId, theme);
		}

		return view;
	}

	/**
	 * Bind this view Holder with the new data
	 */
	public void bind(Result data) {
		// Requires getView() to have run first, otherwise holder is still null.
		holder.bindView(data, componentId, theme);
	}

	/**
	 * An injector for the View objects of one particular field.
	 */
	class ViewMembersInjector {
		/**
		 * The field this object helps inject to.
		 */
		protected Field field;
		protected InjectView annotation;

		/**
		 * Create a ViewMembersInjector
		 */
		public ViewMembersInjector(Field field, InjectView annotation) {
			this.field = field;
			this.annotation = annotation;
		}

		/**
		 * Injects the views of the given {@code view} into the given
		 * {@code object} for the field managed by this instance.
		 */
		public void reallyInjectMembers(Object holder, View view) {
			View value = null;
			try {
				// A negative id means lookup is by tag instead of by resource id.
				if (annotation.value() < 0) {
					value = view.findViewWithTag(annotation.tag());
				} else {
					value = view.findViewById(annotation.value());
				}

				// A missing view is only tolerated when the field carries javax @Nullable.
				if (value == null
						&& field.getAnnotation(Nullable.class) == null) {
					throw new NullPointerException(
							String
									.format(
											"Can't inject null value into %s.%s when field is not @Nullable",
											field.getDeclaringClass(), field
													.getName()));
				}

				field.set(holder, value);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				// Raised when the found view's type does not fit the field type; the original
				// exception is replaced by this message.
				throw new IllegalArgumentException(String.format(
						"Can't assign %s value %s to %s field %s",
						(value != null ? value.getClass() : "(null)"), value,
						field.getType(), field.getName()));
			}
		}
	}

	/**
	 * Injects the views into the fields of the given {@code object}.
	 * 
	 * @param view
	 *            the root view where injections of the children should be
	 *            perfomed from.
	 * @param object
	 *            the object containing Fields with @InjectView annotations that
	 *            will be initialized with items from the given {@code view}
	 */
	public void injectViews(View view, Holder object) {
		for (ViewMembersInjector injector : viewsForInjection) {
			injector.reallyInjectMembers(object, view);
		}

		// View fields are set above; this fills the holder's remaining injected members.
		RoboInjector injector = RoboGuice.getInjector(context);
		injector.injectMembersWithoutViews(object);
	}

	/**
	 * Goes over all the fields declared in the {@code clazz} to find the ones
	 * that have an {@code @InjectView} annotation on them. For each field, a
	 * {@code ViewMembersInjector} will be created that knows how to assign a
	 * view to it, and added to {@code viewsForInjection}.
	 * 
	 * @param clazz
	 *            the class to be searched for @InjectView annotations
	 */
	private void prepareFields(Class clazz) {
		// getDeclaredFields covers only fields declared on this class, not on its superclasses.
		for (Field field : clazz.getDeclaredFields()) {
			if (field.isAnnotationPresent(InjectView.class)) {
				// Needed so private annotated fields can be assigned through reflection.
				field.setAccessible(true);
				viewsForInjection.add(new ViewMembersInjector(field, field
						.getAnnotation(InjectView.class)));
			}
		}
	}
}
