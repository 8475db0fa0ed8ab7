/*
 * Publishes one extension update each time data is requested. The update carries a fixed launcher
 * icon, a term built from the current time and a click intent that opens a fixed web address in a
 * viewer.
 */
package com.fortysevendeg.ninecardslauncher.extensions.bundled.sample;

import android.content.Intent;
import android.net.Uri;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.extensions.ExtensionData;
import com.fortysevendeg.ninecardslauncher.api.extensions.NineCardsExtension;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;

public class SampleExtension extends NineCardsExtension {

    @Override
    protected void onUpdateData(int reason) {
        String url = "http://www.company.example";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // The term is the current time in milliseconds, so updates made at different moments carry
        // different terms.
        publishUpdate(
                new ExtensionData().iconUri(AppUtils.uriForResource(R.drawable.icon_home_launcher_default))
                        .term(String.valueOf(System.currentTimeMillis()))
                        .clickIntent(intent)
        );
    }
}
