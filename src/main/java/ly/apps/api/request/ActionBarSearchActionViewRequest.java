/*
 * A serializable wrapper carrying one SearchView. The field is marked PrototypeIgnore.
 */
package ly.apps.api.request;

import android.widget.SearchView;

import java.io.Serializable;

public class ActionBarSearchActionViewRequest implements Serializable {

    @PrototypeIgnore
    private SearchView view;

    public SearchView getView() {
        return view;
    }

    public void setView(SearchView view) {
        this.view = view;
    }
}
