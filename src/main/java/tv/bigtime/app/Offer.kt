/*
 * Holds one purchasable billing offer: its ProductDetails, offer token and display strings.
 */
package tv.bigtime.app

import com.android.billingclient.api.ProductDetails

class Offer(val details: ProductDetails, val offerToken: String,
            val title: String, val price: String, val period: String, val trial: String, val label: String = "")
