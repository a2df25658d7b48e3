/*
 * Runs Google Play subscription billing. connect sets up the client, and load turns the product
 * details into one Offer per base plan, with the yearly plan sorted first; when no plans come
 * back, problem holds a message instead. buy opens the purchase sheet for an Offer, and Play
 * reports the result to onPurchasesUpdated, which uses the same verify path as restore. verify
 * sends each purchased token to Cloud and acknowledges purchases only once Cloud reports active
 * access. Every outcome reaches the caller through onChange, where null means there is no message;
 * restore refuses to run until the client is ready.
 */
package tv.bigtime.app

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.ArrayList

/**
 * Google Play Billing (subscriptions): loads the plans, launches the purchase
 * sheet and has the Cloud server verify what was bought.
 */
internal class Billing(private val ctx: Context, private val onChange: (String?) -> Unit) :
    PurchasesUpdatedListener {

    var ready: Boolean = false; private set
    /** Shown when the plans couldn't load. */
    var problem: String? = null; private set
    /** The loaded plans, yearly first. */
    var offers: List<Offer> = listOf(); private set
    /**
     * Set by each connect call and read by load's filter, so the most recent call decides whether
     * offers with an offerId are dropped.
     */
    private var noFree = false
    /**
     * Registered with this as the purchases listener, so every launchBillingFlow outcome comes
     * back through onPurchasesUpdated.
     */
    private val client: BillingClient = BillingClient.newBuilder(ctx)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    /** Connect to Play and load the product details (prices + offer tokens). */
    fun connect(products: List<String>, noFree: Boolean = false, done: () -> Unit) {
        this.noFree = noFree
        // An already connected client skips setup and goes straight to loading, and ready keeps
        // whatever value it had.
        if (client.isReady) { load(products, done); return }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                // On a failed setup the client stays unready and problem explains why, but done
                // still runs so the caller can show the message.
                if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                    problem = "Google Play billing isn't available on this device (${r.debugMessage})."
                    Bg.main.post(done); return
                }
                ready = true
                load(products, done)
            }
            // Only ready is cleared here; the client was built with automatic reconnection, and
            // restore checks client.isReady itself rather than this flag.
            override fun onBillingServiceDisconnected() { ready = false }
        })
    }

    private fun load(products: List<String>, done: () -> Unit) {
        // An empty product list never queries Play, and done runs with offers left unchanged.
        if (products.isEmpty()) {
            problem = "No subscriptions are set up yet."
            Bg.main.post(done); return
        }
        val q = QueryProductDetailsParams.newBuilder().setProductList(
            products.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
            }
        ).build()
        // The callback fills offers and problem before done is handed to Bg.main.post, so done can
        // read both.
        client.queryProductDetailsAsync(q) { r, result ->
            val found = ArrayList<Offer>()
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                for (pd in result.productDetailsList) {
                    val fallbackTitle = pd.name.ifEmpty { pd.title }
                    // One offer per base plan: group by base plan and take the
                    // highest-scoring one (most phases, then offers over the base plan).
                    for ((_, plans) in (pd.subscriptionOfferDetails.orEmpty()).groupBy { it.basePlanId }) {
                        // The score ranks phase count first and an offerId second, so a plan with
                        // two phases and an offerId scores 21 and beats a one-phase base plan at
                        // 10. If every plan in the group was filtered out, the group is skipped.
                        val o = plans
                            .filterNot { o ->
                                // Drop plans with any free phase, and special
                                // offers when those aren't wanted.
                                o.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } ||
                                    (o.offerId != null && noFree)
                            }
                            .maxByOrNull { it.pricingPhases.pricingPhaseList.size * 10 + (if (it.offerId != null) 1 else 0) }
                            ?: continue
                        val phases = o.pricingPhases.pricingPhaseList
                        // The last phase is taken as the recurring price, and all earlier phases
                        // are treated as introductory.
                        val recurring = phases.lastOrNull() ?: continue
                        val title = when (recurring.billingPeriod) {
                            "P1Y" -> "Yearly"; "P1M" -> "Monthly"; else -> fallbackTitle
                        }
                        // Introductory phases before the recurring price.
                        val intro = phases.dropLast(1).joinToString(", ") { p ->
                            p.formattedPrice + " for the first " +
                                (if (p.billingCycleCount > 1) "${p.billingCycleCount} × " else "") +
                                periodText(p.billingPeriod)
                        }
                        // Periods other than a year or a month fall back to periodText, so P3M
                        // reads as "/ 3 months".
                        val per = when (recurring.billingPeriod) {
                            "P1Y" -> "a year"; "P1M" -> "a month"
                            else -> "/ ${periodText(recurring.billingPeriod)}"
                        }
                        val name = pd.name.ifEmpty { pd.title }
                        // For example, a monthly plan with one intro phase of three cycles gives
                        // "Monthly — $0.99 for the first 3 × 1 month, then $4.99 a month".
                        val line = title + " — " +
                            (if (intro.isNotEmpty()) "$intro, then " else "") + recurring.formattedPrice + " $per"
                        found.add(
                            Offer(pd, o.offerToken, name,
                                recurring.formattedPrice, periodText(recurring.billingPeriod),
                                "", line)
                        )
                    }
                }
            }
            // Yearly first.
            found.sortBy { it.period != "1 year" }
            // found was sorted on a boolean key, with false before true, and sortBy is stable, so
            // plans whose period is "1 year" lead and the rest keep their order.
            offers = found
            // An empty result leaves a message: a successful query that yielded nothing says so,
            // while a failed one carries Play's debug message.
            problem = if (found.isEmpty())
                if (r.responseCode == BillingClient.BillingResponseCode.OK)
                    "Subscriptions aren't available in Google Play yet."
                else "Google Play couldn't show the subscriptions (${r.debugMessage})."
            else null
            Bg.main.post(done)
        }
    }

    /** Play's ISO 8601 period, spelled out: "P1M" → "1 month". */
    private fun periodText(p: String): String = when (p) {
        "P1Y" -> "1 year"; "P1M" -> "1 month"; "P3M" -> "3 months"; "P6M" -> "6 months"
        "P1W" -> "1 week"; "P7D" -> "7 days"; "P14D" -> "14 days"
        "P3D" -> "3 days"; "P30D" -> "30 days"
        else -> p.removePrefix("P").lowercase()
    }

    /** Open the Google Play purchase sheet for a plan. */
    fun buy(activity: Activity, o: Offer, accountId: String) {
        // The offer token chooses which base plan or offer Play charges, and the account id is
        // attached to the purchase.
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(o.details).setOfferToken(o.offerToken).build()
                )
            )
            .setObfuscatedAccountId(accountId)
            .build()
        val r = client.launchBillingFlow(activity, flow)
        // Only a failure to open the sheet is reported here; the outcome of the purchase itself
        // arrives later in onPurchasesUpdated.
        if (r.responseCode != BillingClient.BillingResponseCode.OK)
            onChange("Google Play couldn't start the purchase (${r.debugMessage}).")
    }

    /** Results of a purchase flow. */
    override fun onPurchasesUpdated(r: BillingResult, purchases: List<Purchase>?) {
        when (r.responseCode) {
            // A successful result with a null list returns without calling onChange at all.
            BillingClient.BillingResponseCode.OK ->
                // Same verify/acknowledge path as a restore.
                (purchases ?: return).let { verify(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> onChange(null)
            // Play says the item is already owned, so the existing purchase is looked up and
            // verified as on a restore.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore() // already bought — recover it
            else -> onChange("The purchase didn't go through (${r.debugMessage}).")
        }
    }

    /** Re-claim any active subscription Play already holds for this account. */
    fun restore() {
        // Needs a connected client, so connect must have finished first.
        if (!client.isReady) { onChange("Google Play isn't connected yet — try again in a moment."); return }
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, list ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                Bg.main.post { onChange("Google Play couldn't check your purchases (${r.debugMessage}).") }; return@queryPurchasesAsync
            }
            if (list.isEmpty()) {
                Bg.main.post { onChange("No BigTime TV subscription was found on this Google account.") }
                return@queryPurchasesAsync
            }
            // A non-empty list goes to verify even if some entries aren't purchased, because
            // verify filters them itself.
            verify(list)
        }
    }

    /** Send purchases to the server; on success, acknowledge what it took. */
    private fun verify(list: List<Purchase>) {
        // Only PURCHASED entries go to the server, and PENDING and other states are left out.
        val real = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (real.isEmpty()) {
            // Pending payment — say why nothing unlocked.
            Bg.main.post {
                // When nothing was purchased, a pending entry produces a waiting message and any
                // other case ends with null.
                onChange(
                    if (list.any { it.purchaseState == Purchase.PurchaseState.PENDING })
                        "Your payment is pending — BigTime TV unlocks as soon as Google Play confirms it."
                    else null
                )
            }
            return
        }
        // Every token is sent even after one fails, and err keeps only the last exception.
        Bg.run({
            var err: Exception? = null
            real.forEach {
                try {
                    Cloud.verifyPurchase(it.purchaseToken)
                } catch (x: Exception) {
                    err = x
                }
            }
            // Success is judged from Cloud.me's access after all calls, not from whether each call
            // threw, so a failed token can still end in success when access is active.
            val ok = Cloud.me?.access?.active == true
            ok to err
        }) { res, e ->
            if (res?.first == true)
                // Acknowledgement happens only after the server confirmed active access, and only
                // for purchases Play doesn't list as acknowledged yet.
                real.filterNot { it.isAcknowledged }.forEach { p ->
                    client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                    ) {}
                }
            // On failure the message falls back from the last verify exception, to the exception
            // e, to a fixed text.
            onChange(if (res?.first == true) null
                else (res?.second?.message ?: e?.message ?: "Couldn't confirm the purchase."))
        }
    }

    fun end() {
        try {
            // Exceptions from ending the connection are caught, so end always returns normally.
            client.endConnection()
        } catch (e: Exception) {
        }
    }
}
