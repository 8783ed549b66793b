/*
 * Turns the listing form's values into a JSON listing and posts it to the marketplace API off the
 * main thread. invoke shows the loader and dismisses the dialog, builds the payload from the
 * constructor values, the activity's saved results and any detected coordinates, then hands the
 * request to activity.executor. The auto-alert checkbox is read on that worker thread. The
 * response is handled back on the UI thread: the loader is hidden, then the code either refreshes
 * the marketplace and may open alert settings, or shows an error toast.
 */
package com.quanezo.app

import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Values are fixed at construction; the saved test results and location are read from the
 * activity when it runs.
 */
class AddListingAction(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val type: String,
    private val material: String,
    private val grade: String,
    private val qty: Float,
    private val price: Float,
    private val place: String,
    private val mapPlace: String,
    private val company: String,
    private val contact: String,
    private val mobile: String,
    private val dryWet: String,
    private val grainSize: String,
    private val spinnerPriceType: Spinner,
    private val cookie: String,
    private val dialogView: View,
    private val context: MainActivity
) : () -> Unit {

    override fun invoke() {
        activity.loaderOverlay.visibility = View.VISIBLE
        dialog.dismiss()
        val payload = JSONObject()
        payload.put("type", type)
        payload.put("material_name", material)
        payload.put("grade", grade)
        payload.put("quantity", qty)
        payload.put("price_per_ton", price)
        payload.put("place", place)
        payload.put("map_place", mapPlace)
        payload.put("company_name", company)
        payload.put("contact_person", contact)
        payload.put("mobile_no", mobile)
        payload.put("dry_wet", dryWet)
        payload.put("grain_size", grainSize)
        payload.put("results_grain_dist", activity.savedAndroidResultsGrainDist)
        payload.put("results_chemical", activity.savedAndroidResultsChemical)
        payload.put("price_type", spinnerPriceType.selectedItem.toString())

        // Coordinates are added only when both are present, so a lone latitude or longitude is
        // left out of the payload.
        if (activity.detectedAndroidAddLatitude != null && activity.detectedAndroidAddLongitude != null) {
            payload.put("latitude", activity.detectedAndroidAddLatitude)
            payload.put("longitude", activity.detectedAndroidAddLongitude)
        }

        activity.executor.execute {
            val res = activity.apiCall(activity.baseUrl + "/api/marketplace/items/add", "POST", payload.toString(), cookie)
            val cbAutoAlert = dialogView.findViewById<CheckBox>(R.id.cbAutoAlert)
            // If the dialog view has no auto-alert checkbox, this counts as checked, so the alert
            // settings dialog opens by default after a successful add.
            val cbAutoAlertChecked = cbAutoAlert?.isChecked ?: true

            activity.runOnUiThread {
                activity.loaderOverlay.visibility = View.GONE
                if (res.success) {
                    Toast.makeText(context, "Listing added successfully!", Toast.LENGTH_SHORT).show()
                    activity.refreshMarketplace()
                    if (cbAutoAlertChecked) {
                        // The new listing's material, grade, place, moisture, grain size and
                        // chemical results are passed on so the alert settings start from the same
                        // values.
                        activity.showMarketplaceAlertSettingsDialog(material, grade, place, cookie, dryWet, grainSize, activity.savedAndroidResultsChemical)
                    }
                } else {
                    // The server's "error" field is shown when the body parses as a JSON object.
                    // Without that field, the generic message is used. A body such as timeout that
                    // is not JSON gives "Failed to add listing: timeout".
                    val errorMsg = try {
                        JSONObject(res.body).optString("error", "Failed to add listing")
                    } catch (e: Exception) {
                        "Failed to add listing: ${res.body}"
                    }
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
