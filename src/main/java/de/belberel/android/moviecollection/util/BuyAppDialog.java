/*
 * Shows a dialog asking the user to upgrade, with a cancel button and a tappable store image that
 * opens the unlocker's store page through a market: URI and then closes the dialog. The dialog is
 * kept in a static field so that repeated calls do not stack: a new one is built only when none
 * exists or the previous one is no longer showing.
 */
package de.belberel.android.moviecollection.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.belberel.android.moviecollection.R;

public class BuyAppDialog {

    private static AlertDialog dialog = null;

    @SuppressWarnings("DuplicateStringLiteralInspection")
    public static void showBuyAppDialog(final Activity activity) {
        // While a dialog from an earlier call is still visible, this call does nothing.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            View customLayout = activity.getLayoutInflater()
                    .inflate(R.layout.dialog_buy_app_layout, null);

            ImageView binImage = (ImageView) customLayout.findViewById(R.id.imgBuyInPlayStory);
            TextView tend = (TextView) customLayout.findViewById(R.id.txtBuyApp);

            if (AppSettings.useRobotoFont) {
                FontCache.apply(FontCache.getLight(activity), tend);
            }

            alert.setView(customLayout);
            alert.setTitle(R.string.please_upgrade);
            alert.setNegativeButton(android.R.string.cancel, null);

            dialog = alert.create();

            // The image is looked up in the inflated layout, and the store link is attached only
            // if the layout contains it.
            if (binImage != null) {
                binImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent browseStoreURLIntent = new Intent(Intent.ACTION_VIEW);
                        browseStoreURLIntent.setData(Uri.parse("market://details?id=de.belberel.android.moviecollection.unlocker"));
                        activity.startActivity(browseStoreURLIntent);

                        // Dismisses through the static field, which at click time refers to the
                        // dialog created in this call unless a later call has replaced it.
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        }
    }
}
