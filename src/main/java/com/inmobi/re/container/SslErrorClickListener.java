package com.inmobi.re.container;

import android.content.DialogInterface;
import android.net.http.SslError;

import com.inmobi.commons.internal.WrapperFunctions;

/**
 * Dialog click listener that keeps the web view and SSL error, so the click can act on them later.
 */
class SslErrorClickListener implements DialogInterface.OnClickListener {
    final IMWebView webView;
    final SslError sslError;

    SslErrorClickListener(final IMWebView webView, final SslError sslError) {
        this.webView = webView;
        this.sslError = sslError;
    }

    @Override
    public void onClick(final DialogInterface di, final int i) {
        // Any button closes the dialog, because the index i is never checked.
        di.cancel();
        // Hands the URL that raised the SSL error back to the web view
        webView.handleSslErrorUrl(WrapperFunctions.getSSLErrorUrl(sslError));
    }
}
