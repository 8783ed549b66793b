/*
 * Robolectric tests of the marketplace tab: the WebView page and its session cookie, the
 * add-listing dialog with its fields that depend on the material, the test-results dialog, editing
 * through the WebView's JavaScript bridge, and match alerts. The tests fill the dialogs through
 * the AppTestBase helpers, then check the StubServer's items and alerts, the toasts and the
 * visibility of views. Each later dialog is found as the latest AlertDialog, so the order in which
 * dialogs open matters.
 */
package com.quanezo.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MarketplaceTest : AppTestBase() {

    /**
     * The default argument launches a new activity; passing one reuses it. Passwords follow the
     * pw-<user> pattern set in the base class.
     */
    private fun signedIn(activity: MainActivity = launch(), user: String = "alice") = activity.also { signIn(it, user, "pw-$user") }

    private fun openAddListing(activity: MainActivity): AlertDialog {
        page(activity, R.id.btnTabMarketplace).findViewById<Button>(R.id.btnAddListing).performClick()
        settle(activity)
        return dialog()
    }

    private fun choose(activity: MainActivity, dialog: AlertDialog, spinnerId: Int, item: String) {
        val spinner = dialog.findViewById<Spinner>(spinnerId)!!
        // Selects by the shown item text; first throws when no item matches, which fails the test.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        settle(activity)
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE read as hidden.
     */
    private fun shown(dialog: AlertDialog, id: Int) = dialog.findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Fills just the fields the form demands (material, quantity 25, price 1200, place, mobile)
     * and returns the dialog, so callers can tell it apart from any dialog that opens after
     * saving.
     */
    private fun addListing(activity: MainActivity, material: String, place: String = "Morbi", autoAlert: Boolean = false): AlertDialog {
        val listing = openAddListing(activity)
        choose(activity, listing, R.id.spinnerMaterial, material)
        type(listing, R.id.etQty to "25", R.id.etPrice to "1200", R.id.etPlace to place, R.id.etMobile to "9876543210")
        listing.findViewById<CheckBox>(R.id.cbAutoAlert)!!.isChecked = autoAlert
        save(activity, listing)
        return listing
    }

    /** The Edit button of the server's /marketplace page hands its item's JSON to the "Android" bridge. */
    private fun tapEdit(activity: MainActivity) {
        val html = activity.apiCall(server.baseUrl + "/marketplace", "GET", null, prefs.getString("session_cookie", null)).body
        // Takes the first data-item on the page, so the listing edited is the first one rendered.
        // &amp; is undone last so that a text such as &amp;quot; becomes &quot; and not a quote
        // mark.
        val itemJson = Regex("data-item=\"([^\"]*)\"").find(html)!!.groupValues[1]
            .replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        val bridge = shadowOf(activity.wvMarketMap).getJavascriptInterface("Android")
        // Calls the bridge method by reflection, as the page's script would, passing the item's
        // JSON as a string.
        bridge.javaClass.getMethod("editListing", String::class.java).invoke(bridge, itemJson)
        settle(activity)
    }

    @Test
    fun marketplacePageLoadsWithSessionCookie() {
        val activity = signedIn()
        assertEquals(server.baseUrl + "/marketplace", shadowOf(activity.wvMarketMap).lastLoadedUrl)
        assertEquals(prefs.getString("session_cookie", null), CookieManager.getInstance().getCookie(server.baseUrl))
        // The page is blanked first, so the check below shows that refreshMarketplace itself
        // reloads the page.
        activity.wvMarketMap.loadUrl("about:blank")
        activity.refreshMarketplace()
        assertEquals(server.baseUrl + "/marketplace", shadowOf(activity.wvMarketMap).lastLoadedUrl)
    }

    @Test
    fun silicaListingWithResultsAndLocationReachesServer() {
        // Location is granted and a GPS fix is set before launch, so the listing can carry 22.81,
        // 70.83.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.81; longitude = 70.83 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val activity = signedIn()
        val listing = openAddListing(activity)
        choose(activity, listing, R.id.spinnerType, "Buy")
        choose(activity, listing, R.id.spinnerDryWet, "Wet")
        choose(activity, listing, R.id.spinnerGrainSize, "Custom")
        // With grain size set to Custom, the typed text goes out as grain_size.
        type(listing, R.id.etGrainSizeCustom to "0.2-0.5 mm", R.id.etQty to "25", R.id.etPrice to "1200.5", R.id.etPlace to "Morbi",
            R.id.etMapPlace to "Morbi GIDC", R.id.etCompany to "Sands Co", R.id.etContact to "Ravi", R.id.etMobile to "9876543210")
        listing.findViewById<Button>(R.id.btnAddResults)!!.performClick()
        val results = dialog()
        // etGrain1 is expected under the +30 key of results_grain_dist, and the processed SiO2 and
        // CaO values under results_chemical.
        type(results, R.id.etGrain1 to "12", R.id.etProcessedSiO2 to "98.5", R.id.etProcessedCaO to "0.1")
        save(activity, results)
        assertEquals("Test Results Added ✓", listing.findViewById<Button>(R.id.btnAddResults)!!.text)
        // The page is blanked again, so the URL check after saving proves the save reloads the
        // page.
        activity.wvMarketMap.loadUrl("about:blank")
        save(activity, listing)

        // single() also asserts that exactly one item was stored.
        val item = server.items.single()
        // Fields left untouched are expected as defaults (grade empty, price_type Ex-works), and
        // owner comes from the signed-in user.
        val expected = mapOf("type" to "Buy", "material_name" to "Silica sand", "grade" to "", "quantity" to "25",
            "price_per_ton" to "1200.5", "place" to "Morbi", "map_place" to "Morbi GIDC", "company_name" to "Sands Co",
            "contact_person" to "Ravi", "mobile_no" to "9876543210", "dry_wet" to "Wet", "grain_size" to "0.2-0.5 mm",
            "price_type" to "Ex-works", "latitude" to "22.81", "longitude" to "70.83", "owner" to "alice")
        // Each value is compared as text with a trailing .0 dropped, so a quantity stored as 25.0
        // still matches "25", while 1200.5 stays as it is.
        assertEquals(expected, expected.keys.associateWith { item.get(it).toString().removeSuffix(".0") })
        assertEquals("12", item.getJSONObject("results_grain_dist").getString("+30"))
        assertEquals("98.5", item.getJSONObject("results_chemical").getString("SiO2"))
        assertEquals("0.1", item.getJSONObject("results_chemical").getString("CaO"))
        assertEquals("Listing added successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(server.baseUrl + "/marketplace", shadowOf(activity.wvMarketMap).lastLoadedUrl)
        assertTrue(activity.apiCall(server.baseUrl + "/marketplace", "GET", null, prefs.getString("session_cookie", null)).body.contains("Buy: Silica sand"))
    }

    @Test
    fun processedListingWithCustomGrade() {
        val activity = signedIn()
        val listing = openAddListing(activity)
        choose(activity, listing, R.id.spinnerMaterial, "Processed")
        // For Processed the silica block hides and the grade wrapper shows the processed-grade
        // spinner instead of the free-text grade.
        assertEquals(listOf(false, true, false, true), listOf(R.id.layoutSilicaOptions, R.id.layoutGradeWrapper, R.id.etGrade, R.id.spinnerGradeProcessed).map { shown(listing, it) })
        choose(activity, listing, R.id.spinnerGradeProcessed, "custom")
        assertTrue(shown(listing, R.id.etGradeProcessedCustom))
        type(listing, R.id.etGradeProcessedCustom to "K-90", R.id.etQty to "10", R.id.etPrice to "900", R.id.etPlace to "Bhuj", R.id.etMobile to "1")
        save(activity, listing)
        val item = server.items.single()
        // dry_wet and grain_size are expected empty for a non-silica material, and the custom
        // grade text is sent as grade.
        assertEquals(listOf("Processed", "K-90", "", ""), listOf("material_name", "grade", "dry_wet", "grain_size").map { item.getString(it) })
    }

    @Test
    fun materialChoiceShowsItsFieldsAndResetsResults() {
        val activity = signedIn()
        val listing = openAddListing(activity)
        // Silica sand is the default material, so the silica options show and the grade wrapper
        // does not.
        assertEquals(listOf(true, false), listOf(R.id.layoutSilicaOptions, R.id.layoutGradeWrapper).map { shown(listing, it) })
        choose(activity, listing, R.id.spinnerGrainSize, "Custom")
        assertTrue(shown(listing, R.id.etGrainSizeCustom))
        // Earlier results are faked by setting the saved chemistry and the done label directly, so
        // the material change can be seen clearing both.
        activity.savedAndroidResultsChemical = JSONObject().put("SiO2", "1")
        listing.findViewById<Button>(R.id.btnAddResults)!!.text = "Test Results Added ✓"
        choose(activity, listing, R.id.spinnerMaterial, "Custom")
        assertEquals(listOf(true, false, true, true, false, false),
            listOf(R.id.etMaterial, R.id.layoutSilicaOptions, R.id.layoutGradeWrapper, R.id.etGrade, R.id.spinnerGradeProcessed, R.id.etGrainSizeCustom).map { shown(listing, it) })
        // Changing material also resets grain size to position 0, which hides the custom
        // grain-size field again.
        assertEquals(0, listing.findViewById<Spinner>(R.id.spinnerGrainSize)!!.selectedItemPosition)
        assertNull(activity.savedAndroidResultsChemical)
        assertEquals("Add Test Results", listing.findViewById<Button>(R.id.btnAddResults)!!.text)
    }

    @Test
    fun missingOrBadFieldsKeepDialogOpenAndServerErrorsShow() {
        val activity = signedIn()
        val listing = openAddListing(activity)
        // All required fields are filled here, so only the bad price 12x0 is reported; next a
        // valid price with an empty mobile gives the missing-field message.
        type(listing, R.id.etQty to "25", R.id.etPrice to "12x0", R.id.etPlace to "Morbi", R.id.etMobile to "1")
        save(activity, listing)
        assertEquals("Quantity and price must be numbers", ShadowToast.getTextOfLatestToast())
        type(listing, R.id.etPrice to "1200", R.id.etMobile to "")
        save(activity, listing)
        assertEquals("Please fill material, quantity, price, place and mobile", ShadowToast.getTextOfLatestToast())
        assertTrue(listing.isShowing)
        assertTrue(server.items.isEmpty())
        // The fields are now valid, so an unknown session cookie is expected to produce the Not
        // signed in toast.
        prefs.edit().putString("session_cookie", "session=expired").commit()
        type(listing, R.id.etMobile to "1")
        save(activity, listing)
        assertEquals("Not signed in", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resultsDialogShowsSampleHintsAndNeedsOneValue() {
        val activity = signedIn()
        val listing = openAddListing(activity)
        listing.findViewById<Button>(R.id.btnAddResults)!!.performClick()
        settle(activity)
        val results = dialog()
        // The L value hint follows the chosen sample: 90.10 for the default sample and 91.20 for
        // KAOLIN-P1.
        assertEquals("e.g. 90.10", results.findViewById<EditText>(R.id.etLValue)!!.hint)
        choose(activity, results, R.id.spinnerSample, "KAOLIN-P1")
        assertEquals("e.g. 91.20", results.findViewById<EditText>(R.id.etLValue)!!.hint)
        // Saving with every field empty gives the toast, keeps the dialog open and stores no
        // chemistry.
        save(activity, results)
        assertEquals("Enter at least one result", ShadowToast.getTextOfLatestToast())
        assertTrue(results.isShowing)
        assertNull(activity.savedAndroidResultsChemical)
    }

    @Test
    fun editFromMarketplacePageChangesStoredListing() {
        val activity = signedIn()
        val listing = openAddListing(activity)
        choose(activity, listing, R.id.spinnerMaterial, "Crude")
        // Crude uses the processed-grade spinner as well, so its custom entry can be chosen.
        choose(activity, listing, R.id.spinnerGradeProcessed, "custom")
        type(listing, R.id.etGradeProcessedCustom to "C-7", R.id.etQty to "10", R.id.etPrice to "900", R.id.etPlace to "Bhuj", R.id.etMobile to "1")
        save(activity, listing)
        tapEdit(activity)
        val edit = dialog()
        assertNotSame(listing, edit)
        assertEquals("Crude", edit.findViewById<Spinner>(R.id.spinnerMaterial)!!.selectedItem)
        assertEquals("C-7", edit.findViewById<EditText>(R.id.etGradeProcessedCustom)!!.text.toString())
        // The edit form is prefilled from the item JSON, and it hides the type, the results button
        // and the auto-alert box.
        assertEquals(listOf(false, false, false), listOf(R.id.spinnerType, R.id.btnAddResults, R.id.cbAutoAlert).map { shown(edit, it) })
        type(edit, R.id.etPrice to "1300")
        save(activity, edit)
        assertEquals("Listing updated", ShadowToast.getTextOfLatestToast())
        // Only the price changed; the grade keeps its prefilled C-7.
        assertEquals(listOf("1300", "C-7"), listOf("price_per_ton", "grade").map { server.items[0].get(it).toString().removeSuffix(".0") })
        assertTrue(activity.apiCall(server.baseUrl + "/marketplace", "GET", null, prefs.getString("session_cookie", null)).body.contains("1300"))
    }

    @Test
    fun editDialogMaterialBranchesAndOwnerOnly() {
        val activity = signedIn()
        addListing(activity, "Silica sand")
        signIn(activity, "bob", "pw-bob")
        // The stored item is made bob's, so he is its owner when he taps Edit.
        server.items[0].put("owner", "bob")
        tapEdit(activity)
        val edit = dialog()
        assertEquals(listOf(true, false), listOf(R.id.layoutSilicaOptions, R.id.layoutGradeWrapper).map { shown(edit, it) })
        choose(activity, edit, R.id.spinnerMaterial, "Crude")
        // Crude shows the processed-grade spinner and hides the free-text grade, while Custom
        // shows the material text and the free-text grade.
        assertEquals(listOf(false, true, true, false), listOf(R.id.layoutSilicaOptions, R.id.spinnerGradeProcessed, R.id.layoutGradeWrapper, R.id.etGrade).map { shown(edit, it) })
        choose(activity, edit, R.id.spinnerMaterial, "Custom")
        assertEquals(listOf(true, true, false), listOf(R.id.etMaterial, R.id.etGrade, R.id.spinnerGradeProcessed).map { shown(edit, it) })
        type(edit, R.id.etMaterial to "Ball clay")
        // Ownership goes back to alice between opening and saving, so bob's save is expected to be
        // refused and the material to stay Silica sand.
        server.items[0].put("owner", "alice")
        save(activity, edit)
        assertEquals("Only the owner can edit this listing", ShadowToast.getTextOfLatestToast())
        assertEquals("Silica sand", server.items[0].getString("material_name"))
    }

    @Test
    fun alertFromAddListingMatchesAnotherUsersListing() {
        val activity = signedIn()
        val aliceCookie = prefs.getString("session_cookie", null)
        // With auto-alert checked, saving opens a match-alert dialog prefilled with the listing's
        // material and place.
        val listing = addListing(activity, "Silica sand", autoAlert = true)
        val alert = dialog()
        assertNotSame(listing, alert)
        assertEquals(listOf("Silica sand", "Morbi"), listOf(R.id.etAlertMaterial, R.id.etAlertPlace).map { alert.findViewById<EditText>(it)!!.text.toString() })
        // A non-numeric radius gives the radius toast and stores no alert.
        type(alert, R.id.etRadiusKm to "fifty")
        save(activity, alert)
        assertEquals("Enter the radius in km", ShadowToast.getTextOfLatestToast())
        assertTrue(server.alerts.isEmpty())
        type(alert, R.id.etRadiusKm to "50")
        save(activity, alert)
        assertEquals("Match alert saved", ShadowToast.getTextOfLatestToast())

        // bob lists Crude and Rajkot silica, which should not match alice's alert, and Morbi
        // silica, which should.
        signIn(activity, "bob", "pw-bob")
        addListing(activity, "Crude")
        addListing(activity, "Silica sand", place = "Rajkot")
        addListing(activity, "Silica sand")
        // alice's notices are read with her saved cookie while bob is signed in. Exactly one
        // geo_match is expected, for item 4: the fourth listing added, after alice's listing and
        // bob's first two.
        val notices = JSONObject(activity.apiCall(server.baseUrl + "/api/status_all", "GET", null, aliceCookie).body).getJSONArray("unread_notifications")
        assertEquals(1, notices.length())
        assertEquals(listOf("geo_match", "4"), listOf("type", "item_id").map { notices.getJSONObject(0).getString(it) })
    }
}
