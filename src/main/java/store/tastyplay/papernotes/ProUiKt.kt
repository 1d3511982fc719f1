package store.tastyplay.papernotes

import android.content.Context

// Reads the Pro state through the application context. Delegates to
// `ProPurchase.active()`.
fun proActive(context: Context): Boolean =
    ProPurchase(context.applicationContext).active()
