package jp.obtarel.shellappclient.local;

import android.net.Uri;

import com.ralnevan.android.Ralnevan;

import java.util.Locale;

import jp.co.zenvanex.gbf.BuildConfig;

/**
 * The app's settings, taken from BuildConfig. The Java system properties shellapp.endpoint,
 * shellapp.whitelist and shellapp.servertype replace the endpoint URL, the white-list URL and
 * the server type; they are read on every call, so a run or test can point the app at a server
 * on this machine.
 */
public class Config {
    private static final String ENDPOINT_PROPERTY = "shellapp.endpoint";
    private static final String WHITE_LIST_PROPERTY = "shellapp.whitelist";
    private static final String SERVER_TYPE_PROPERTY = "shellapp.servertype";

    /** Secret of the signed shell-app cookie: a placeholder, as the app token and app id are. */
    private static final String COOKIE_SECRET = "YOUR_COOKIE_SECRET";

    private static Config sInstance = null;

    private Config() {
    }

    public static synchronized Config getInstance() {
        if (sInstance == null) {
            sInstance = new Config();
        }
        return sInstance;
    }

    public String getEndpointURL() {
        return System.getProperty(ENDPOINT_PROPERTY, BuildConfig.ENDPOINT);
    }

    public String getWhiteListURL() {
        return System.getProperty(WHITE_LIST_PROPERTY, BuildConfig.WHITE_LIST_URL);
    }

    /** prod_service for the production servers; any other type (prod_sandbox) is a sandbox. */
    public String getServerType() {
        return System.getProperty(SERVER_TYPE_PROPERTY, BuildConfig.SERVER_TYPE);
    }

    public Ralnevan.ServerMode getServerMode() {
        return "prod_service".equals(getServerType()) ? Ralnevan.ServerMode.PRODUCTION : Ralnevan.ServerMode.SANDBOX;
    }

    public String getAppId() {
        return BuildConfig.MBGA_APP_ID;
    }

    public Ralnevan.Region getRegion() {
        return Ralnevan.Region.valueOf(BuildConfig.REGION_STRING.toUpperCase(Locale.US));
    }

    public String getCookieSecret() {
        return COOKIE_SECRET;
    }

    /** URL of the platform's host, where the container version cookie is set. */
    public String getDomainContainer() {
        return "https://" + BuildConfig.MBGA_HOST;
    }

    /**
     * Origin of the game (gadget) server, i.e. the endpoint without its path, so the shell-app
     * cookie set there reaches every page of that server.
     */
    public String getSameOriginDomainForGadgetServer() {
        Uri endpoint = Uri.parse(getEndpointURL());
        return endpoint.getScheme() + "://" + endpoint.getEncodedAuthority();
    }
}
