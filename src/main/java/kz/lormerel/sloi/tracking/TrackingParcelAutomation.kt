package kz.lormerel.sloi.tracking

import org.json.JSONTokener

/** What the read script found on the page. */
enum class ParcelPageState { READY, WRONG_PAGE, CHANGED }

/** The state of the site's add-parcel panel on a READY page. */
enum class ParcelFormReadiness { ORDER_NUMBER, OPENED }

/**
 * Reads the cabinet's add-parcel panel for the parcel step. The script only reads: it fills,
 * clicks and submits nothing; the user adds the parcel on the site (with its CAPTCHA) and the step
 * reads the outcome.
 */
object TrackingParcelAutomation {
    /**
     * 'wrong_page' off the cabinet's /user page; 'changed' when the panel is not the one
     * TrackingSiteLayout fits (barcode and title fields in the card under #app's backdrop);
     * 'ready:order_number' when the site has taken the number (the number field holds it and can
     * no longer be edited); 'ready:opened' while the panel still waits for the user.
     */
    val readScript = """
        (() => {
          if (location.origin !== 'https://tracking-site.kz' || location.pathname !== '/user') return 'wrong_page';
          const root = document.getElementById('app');
          const barcode = root && root.querySelector('input[name="barcode"][type="text"]');
          const title = root && root.querySelector('input[name="title"][type="text"]');
          if (!barcode || !title || barcode.parentElement !== title.parentElement) return 'changed';
          const panel = barcode.parentElement;
          const backdrop = panel.parentElement;
          if (!panel.classList.contains('card') || !panel.classList.contains('relative') ||
              !backdrop || backdrop.parentElement !== root) return 'changed';
          const taken = barcode.value.trim() !== '' && (barcode.readOnly || barcode.disabled);
          return taken ? 'ready:order_number' : 'ready:opened';
        })()
    """.trimIndent()

    fun parse(result: String): ParcelPageState = when (result.substringBefore(':')) {
        "ready" -> ParcelPageState.READY
        "wrong_page" -> ParcelPageState.WRONG_PAGE
        else -> ParcelPageState.CHANGED
    }

    fun parseReadiness(result: String): ParcelFormReadiness =
        if (result == "ready:order_number") ParcelFormReadiness.ORDER_NUMBER else ParcelFormReadiness.OPENED

    /**
     * evaluateJavascript hands back the value JSON-encoded: a JS string arrives quoted and escaped,
     * a failed script as "null". Gives the string, or "" for anything that is not one.
     */
    fun evaluateJavascriptResult(result: String?): String =
        runCatching { JSONTokener(result ?: "null").nextValue() as? String }.getOrNull().orEmpty()
}
