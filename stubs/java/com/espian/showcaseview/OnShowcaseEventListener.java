// Stand-in for the ShowcaseView library (com.espian.showcaseview), which is not available here:
// the callbacks of a showcase being shown and hidden.
package com.espian.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
