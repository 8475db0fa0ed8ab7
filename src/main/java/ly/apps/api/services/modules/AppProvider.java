package ly.apps.api.services.modules;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import ly.apps.api.services.modules.gson.ArgTargetAdapter;
import ly.apps.api.services.modules.gson.EventTargetAdapter;

/**
 * Builds the App from the definition file in the assets. The event classes, targets and methods
 * it names are loaded here, so a wrong name fails at once.
 */
public class AppProvider implements Provider<App> {

    public static final String APP_DEFINITION = "app.json";

    private Context context;

    @Inject
    public AppProvider(Context context) {
        this.context = context;
    }

    @Override
    public App get() {
        // The adapters turn names in the definition into loaded classes and methods while parsing.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(EventTarget.class, new EventTargetAdapter())
                .registerTypeAdapter(ArgTarget.class, new ArgTargetAdapter())
                .create();
        try {
            // Read as UTF-8 whatever the platform's default charset is.
            Reader reader = new InputStreamReader(context.getAssets().open(APP_DEFINITION), "UTF-8");
            try {
                return gson.fromJson(reader, App.class);
            } finally {
                // Closed even when parsing throws.
                reader.close();
            }
        } catch (IOException e) {
            // Thrown unchecked, since Provider.get cannot declare IOException.
            throw new IllegalStateException("can't read the app definition " + APP_DEFINITION, e);
        }
    }

}
