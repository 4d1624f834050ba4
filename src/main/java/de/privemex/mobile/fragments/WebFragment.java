/*
 * Shows a server-hosted web form in a WebView, addressed from the service's current connection.
 * Once the service is bound, loadUrl builds the URL from the connection's scheme, host and port
 * plus the form's path with the theme filled in. Before loading, it stores the login as an "auth"
 * cookie for that origin. ErrorHandlingClient hides the WebView and shows a snackbar for
 * main-frame, HTTP and SSL errors. It accepts an untrusted certificate only when it equals the one
 * DualTrustManager last trusted. The form settings must be set before the service binds and are
 * kept across recreation through the saved instance state; stopping the fragment blanks the page.
 */
package de.privemex.mobile.fragments;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.snackbar.Snackbar;

import model.ConnectionInfo;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.ConnectionManager;
import de.privemex.mobile.R;
import de.privemex.mobile.TelegramClient;
import de.privemex.mobile.models.FormSettings;
import de.privemex.mobile.service.PriveMexService;
import app.tls.DualTrustManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class WebFragment extends PriveMexServiceFragment {

    private WebView webView;
    private FormSettings formSettings;
    /**
     * Only the latest snackbar is kept, so a new error replaces the one being shown.
     */
    private Snackbar snackbar = null;

    /**
     * formSettings must be set first, since buildUrl reads it; when no URL results, nothing is
     * loaded.
     */
    private void loadUrl() {
        String url = buildUrl(getService(), formSettings);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Called from onActivityCreated, after onCreateView has set webView.
     */
    private void enableJavaScript() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Walks from service to connection to client and returns null as soon as any link is missing.
     */
    private ConnectionInfo getConnectionInfo(PriveMexService service) {
        if (service != null) {
            ConnectionManager connection = service.getConnection();
            if (connection != null) {
                TelegramClient client = connection.getClient();
                if (client != null) {
                    return client.getConnectionInfo();
                }
            }
        }

        return null;
    }

    private String buildUrl(PriveMexService service, FormSettings settings) {
        // Only form type 2 is served from the connection's host; any other type yields no URL.
        if (settings.getFormType() != 2) {
            return null;
        }

        ConnectionInfo info = getConnectionInfo(service);
        if (info != null) {
            String url = (info.isSecure() ? "https://" : "http://") + info.getHost() + ":" + info.getPort();

            // The web server expects the credentials in an "auth" cookie
            ConnectionInfo authInfo = getConnectionInfo(service);
            if (authInfo != null) {
                if (authInfo.getAuthType() == PriveMexChannel.AuthType.USERNAME) {
                    // Username login stores user and password; serial login puts the device
                    // serial, prefixed by ~DEVICE~, in place of the user. Other auth types set no
                    // cookie.
                    String authString = "auth=" + info.getUsername() + ":" + info.getPassword() + "; path=/";
                    CookieManager.getInstance().setCookie(url, authString);
                } else if (authInfo.getAuthType() == PriveMexChannel.AuthType.SERIAL) {
                    String authString = "auth=~DEVICE~" + AppSettings.getInstance(service).getSerial() + ":" + info.getPassword() + "; path=/";
                    CookieManager.getInstance().setCookie(url, authString);
                }
            }

            // Adds a slash only when the form path lacks one, e.g. "form" becomes "/form" while
            // "/form" stays as it is.
            url += settings.getUrl().startsWith("/") ? "" : "/";
            url += applyTheme(service, settings.getUrl());
            return url;
        }

        return null;
    }

    /**
     * Also drops the reference, so later calls do nothing until showError sets a new one.
     */
    private void dismissSnackbar() {
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
            snackbar = null;
        }
    }

    /**
     * Theme 1 maps to "white" and anything else to "black"; e.g. "form?style=%theme%" becomes
     * "form?style=white". Every occurrence is replaced.
     */
    private String applyTheme(PriveMexService service, String url) {
        String style = AppSettings.getInstance(service).getTheme() == 1 ? "white" : "black";
        return url.replace("%theme%", style);
    }

    private void showError(String message) {
        dismissSnackbar();
        // The duration is in milliseconds, so 8000 keeps it up for eight seconds unless OK is
        // pressed; it anchors to the web_main view, which must exist.
        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.web_main), message, 8000);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSnackbar();
            }
        });
        snackbar.show();
        // Stored after showing, so dismissSnackbar and onPageFinished can close it.
        this.snackbar = snackbar;
    }

    private class ErrorHandlingClient extends WebViewClient {
        /**
         * Reset when a page starts and set by any main-frame failure, so onPageFinished neither
         * reveals the view nor removes the error message after a failure.
         */
        private boolean hasError = false;

        private X509Certificate getTrustedCertificate() {
            return DualTrustManager.getLastTrustedCertificate();
        }

        /**
         * Reads the encoded certificate bytes that SslCertificate.saveState stores under
         * "x509-certificate" and parses them; a missing entry or a parse failure gives null, which
         * never matches.
         */
        private X509Certificate toX509Certificate(SslCertificate sslCertificate) {
            Bundle bundle = SslCertificate.saveState(sslCertificate);
            byte[] bytes = bundle.getByteArray("x509-certificate");
            if (bytes != null) {
                try {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
                } catch (CertificateException ce) {
                }
            }
            return null;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
            webView.setVisibility(View.GONE);
            showError("Fehler beim Abruf der Daten: " + description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed sub-resource (image, icon) leaves the page itself usable
            if (!request.isForMainFrame()) {
                return;
            }
            hasError = true;
            webView.setVisibility(View.GONE);
            showError("Fehler beim Abruf der Daten: " + error.getDescription());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!hasError) {
                dismissSnackbar();
                webView.setVisibility(View.VISIBLE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            hasError = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error codes on sub-resources are ignored, just as failed sub-resource loads
            // are.
            if (!request.isForMainFrame()) {
                return;
            }
            hasError = true;
            webView.setVisibility(View.GONE);
            showError("Fehler beim Abruf der Daten: " + errorResponse.getReasonPhrase());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            int primaryError = error.getPrimaryError();
            // An untrusted certificate is accepted only if it is the one trusted for the connection
            if (primaryError == SslError.SSL_UNTRUSTED) {
                X509Certificate localCert = getTrustedCertificate();
                X509Certificate curCert = toX509Certificate(error.getCertificate());
                // Certificate equality compares the encoded forms, so a null trusted certificate
                // or any different one falls through to the error below.
                if (curCert != null && curCert.equals(localCert)) {
                    handler.proceed();
                    return;
                }
            }

            // Every other SSL error is shown with its numeric code, and the page stays hidden.
            hasError = true;
            webView.setVisibility(View.GONE);
            showError("Fehler beim Abruf der Daten: SSL Zertifikat ungültig (" + primaryError + ")");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new ErrorHandlingClient());

        // Restores the settings after recreation; on a first creation, the value from
        // setFormSettings is kept.
        if (savedInstanceState != null) {
            formSettings = savedInstanceState.getParcelable("formsettings");
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The WebView must not be used after destroy; onStop runs before this, so its blank load
        // comes first.
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("formsettings", formSettings);
    }

    @Override
    public void onStart() {
        super.onStart();

        bindToService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        unbindFromService(getActivity());
        // Blanks the page while stopped; the form is loaded again through loadUrl when the service
        // is bound next.
        webView.loadUrl("about:blank");
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        // The URL needs the service's connection, so loading waits for the binding.
        loadUrl();
    }

    @Override
    protected void onServiceUnbound() {
        super.onServiceUnbound();
    }

    /**
     * Must be called before the service binds, because loadUrl reads it then.
     */
    public void setFormSettings(FormSettings settings) {
        formSettings = settings;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enableJavaScript();
    }

}
