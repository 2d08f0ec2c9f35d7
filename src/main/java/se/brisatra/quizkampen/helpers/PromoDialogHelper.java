/*
 * Keeps one shared list of promo dialogs built from server JSON and shows one of them when a later
 * response names its id. promoDialogsFromJson fills the list and showPromoDialog reads it, so a
 * promo can only be shown after a response has loaded it. Entries are only ever added, so dialogs
 * from earlier responses stay available.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.dialogs.PromoDialog;

public class PromoDialogHelper {
    private ArrayList<PromoDialog> promoDialogs = new ArrayList<>();

    private static PromoDialogHelper INSTANCE = null;

    private PromoDialogHelper() {
    }

    /**
     * A dialog whose promo id is already in the list is dropped. The first dialog loaded for an id
     * is kept, and the same response arriving again does not grow the list.
     */
    private void addPromoDialog(PromoDialog promoDialog) {
        for(PromoDialog d : promoDialogs) {
            if (d.getPromoId() == promoDialog.getPromoId())
                return;
        }

        promoDialogs.add(promoDialog);
    }

    public static PromoDialogHelper getInstance() {
        if (INSTANCE == null)
            INSTANCE = new PromoDialogHelper();
        return INSTANCE;
    }

    /**
     * Linear scan by id that returns null when no loaded dialog matches.
     */
    public PromoDialog getPromoDialogById(long id) {
        for (PromoDialog d : promoDialogs) {
            if (d.getPromoId() == id)
                return d;
        }

        return null;
    }

    public void promoDialogsFromJson(Context context, JSONObject response) {
        JSONArray array = response.optJSONArray("fullscreen_promos");

        // optJSONArray yields null when the key is missing or is not an array, and the list is
        // then left unchanged.
        if (array == null) return;
        if (array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                this.addPromoDialog(new PromoDialog(context, array.optJSONObject(i)));
            }
        }
    }

    public void showPromoDialog(Context context, JSONObject response) {
        if (response.has("trigger_fullscreen_promo")) {
            // optLong returns 0 for a value it cannot read as a number, so that case only shows a
            // dialog if one has id 0.
            PromoDialog dialog = getPromoDialogById(response.optLong("trigger_fullscreen_promo"));

            if (dialog != null) {
                dialog.showPopup(context);
            }
        }
    }
}
