/*
 * Builds Smaato SDK ads for the network adapter: a sized, centered banner view, or a full-screen
 * interstitial or video chosen by a configuration value. Publisher and adspace ids are parsed once
 * in the constructor and reused for every ad this adapter creates. Each ad gets an SDK object
 * configured with those ids, optional user targeting when location permission is granted, and a
 * listener that reports back to the client view. Each ad then starts loading asynchronously and is
 * wrapped in a Provided* object whose destroy releases the SDK object.
 */
package com.nordenor.android.sdk.networks.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.nordenor.android.sdk.listeners.BannerAdListener;
import com.nordenor.android.sdk.listeners.InterstitialAdListener;
import com.nordenor.android.sdk.listeners.VastAdListener;
import com.nordenor.android.sdk.managers.PermissionUtils;
import com.nordenor.android.sdk.type.AdNetworkConfig;
import com.nordenor.android.sdk.type.AdNetworkParameter;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.Gender;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.TargetingParams;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.ProvidedBannerView;
import com.nordenor.android.sdk.view.ProvidedInterstitial;
import com.smaato.soma.AdDimension;
import com.smaato.soma.BannerView;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.video.Video;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmaatoSupport extends AdNetworkAdapter {
    /**
     * Maps the SDK's banner formats to Smaato dimensions; filled in getProvidedView, and any
     * AdType without an entry is rejected there.
     */
    private final Map<AdType, AdDimension> smaatoMappings = new HashMap<AdType, AdDimension>();
    /**
     * Numeric ids parsed from the network parameters; every banner, interstitial and video is
     * configured with the same pair.
     */
    private final int publisherId;
    private final int adspaseId;

    /**
     * Decides whether getProvidedInterstitial creates a plain interstitial or a video ad.
     */
    private InterstitialType interstitialType;

    public SmaatoSupport(AdNetworkConfig config, JSONObject additionsParams) throws JSONException {
        super(config);
        // Integer.parseInt throws NumberFormatException when the parameter is not a decimal
        // integer, so construction fails for a malformed id.
        publisherId = Integer.parseInt(getAdNetworkParameter(additionsParams, AdNetworkParameter.PUBLISHER_ID));
        adspaseId = Integer.parseInt(getAdNetworkParameter(additionsParams, AdNetworkParameter.ADSPASE_ID));
        // A missing key falls back to INTERSTITIAL; the enum's valueOf below is case-sensitive and
        // throws IllegalArgumentException for any other name, so "VIDEO" selects video but "video"
        // fails.
        final String type = optAdNetworkParameter(additionsParams, "SMAATO_INTERSTITIAL_TYPE", InterstitialType.INTERSTITIAL.name());
        interstitialType = InterstitialType.valueOf(type);
    }

    @Override
    public ProvidedBannerView getProvidedView(Context context, AdType adType, final AbstractAdClientView adClientView, boolean isTestMode) throws Exception {
        // The map is refilled on every call; put replaces an existing key, so repeated calls still
        // leave exactly these five entries.
        smaatoMappings.put(AdType.BANNER_320X50, AdDimension.DEFAULT);
        smaatoMappings.put(AdType.BANNER_300X250, AdDimension.MEDIUMRECTANGLE);
        smaatoMappings.put(AdType.BANNER_468X60, AdDimension.NOT_SET);
        smaatoMappings.put(AdType.BANNER_728X90, AdDimension.LEADERBOARD);
        smaatoMappings.put(AdType.BANNER_120X600, AdDimension.SKYSCRAPER);

        final AdDimension smaatoDimension = smaatoMappings.get(adType);
        // Formats outside the five mapped ones end here with a logged error and a null view
        // instead of a banner.
        if (smaatoDimension == null) {
            AdClientLog.e("AdClientSDK", "Smaato doesn't support specified format.", null);
            return null;
        }

        final BannerView banner = new BannerView(context);
        banner.getAdSettings().setAdDimension(smaatoDimension);
        // NOT_SET carries no size of its own, so the 468x60 format passes its width and height
        // explicitly.
        if (smaatoDimension == AdDimension.NOT_SET) {
            banner.getAdSettings().setBannerHeight(adType.getHeight());
            banner.getAdSettings().setBannerWidth(adType.getWidth());
        }

        // The view takes the format's own pixel size, e.g. 300 by 250 for BANNER_300X250, and is
        // centered in its RelativeLayout parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adType.getWidth(), adType.getHeight());
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        banner.setLayoutParams(params);
        banner.getAdSettings().setPublisherId(publisherId);
        banner.getAdSettings().setAdspaceId(adspaseId);
        banner.getAdSettings().setAdType(com.smaato.soma.AdType.ALL);
        banner.setBackgroundColor(getBackgroundColor(adClientView.getParamParser().getParams()));
        // Turns off the SDK's automatic refresh; the only load this banner gets is the
        // asyncLoadNewBanner call below.
        banner.setAutoReloadEnabled(false);

        // Without location permission no targeting at all is sent, not even age or keywords, which
        // don't depend on location.
        if (PermissionUtils.isLocationPermitted(context)) {
            Location location = null;
            if (adClientView.getLocationWatcher() != null) {
                location = adClientView.getLocationWatcher().getLocation();
            }
            setTargetingParamsToUserSettings(banner.getUserSettings(), adClientView.getParamParser().getTargetingParams(), location);
        }

        // One listener object serves as both the ad listener and the banner state listener, so
        // load and state callbacks reach the same client view.
        final BannerAdListener bannerListener = new BannerAdListener(adClientView);
        banner.addAdListener(bannerListener);
        banner.setBannerStateListener(bannerListener);
        banner.asyncLoadNewBanner();
        // The banner is returned right after the load starts; results arrive later through the
        // listener.
        return new ProvidedBannerView(banner) {
            @Override
            public void destroy() {
                if (banner != null) {
                    banner.destroy();
                }
            }
        };
    }

    @Override
    public ProvidedInterstitial getProvidedInterstitial(Context context, AbstractAdClientView adClientView) throws Exception {
        // Delegates to the enum constant fixed in the constructor, passing the shared ids.
        return interstitialType.start(context, adClientView, publisherId, adspaseId);
    }

    /**
     * Reads the VIEW_BACKGROUND param; a missing entry, or a value that is not an Integer (the
     * cast throws and is swallowed), yields black.
     */
    private int getBackgroundColor(Map<ParamsType, Object> params) {
        Integer color = null;
        try {
            color = (Integer) params.get(ParamsType.VIEW_BACKGROUND);
        } catch (Exception e) {
        }
        return color != null ? color : Color.BLACK;
    }

    /**
     * Each constant builds, configures and starts loading one kind of full-screen ad and wraps it
     * so that showAd and destroy act on the SDK object.
     */
    public enum InterstitialType {
        INTERSTITIAL {
            @Override
            public ProvidedInterstitial start(final Context context, final AbstractAdClientView adClientView,
                                              int publisherId, int adspaseId) throws Exception {
                final Interstitial interstitial = new Interstitial(context);
                final InterstitialAdListener listener = new InterstitialAdListener(adClientView);
                interstitial.setInterstitialAdListener(listener);
                interstitial.getAdSettings().setPublisherId(publisherId);
                interstitial.getAdSettings().setAdspaceId(adspaseId);
                if (PermissionUtils.isLocationPermitted(context)) {
                    Location location = null;
                    if (adClientView.getLocationWatcher() != null) {
                        location = adClientView.getLocationWatcher().getLocation();
                    }
                    setTargetingParamsToUserSettings(interstitial.getUserSettings(), adClientView.getParamParser().getTargetingParams(), location);
                }
                // Loading starts immediately; showAd is expected only after the listener reports a
                // loaded ad.
                interstitial.asyncLoadNewBanner();
                return new ProvidedInterstitial(interstitial) {
                    @Override
                    public void showAd() {
                        if (interstitial != null) {
                            interstitial.show();
                        } else {
                            // Reached only if the SDK object is null, reporting the failure
                            // through the same listener as load errors.
                            listener.onFailedToReceiveAd(adClientView, "Error displaying interstitial ad");
                        }
                    }

                    @Override
                    public void destroy() {
                        if (interstitial != null) {
                            interstitial.destroy();
                        }
                        // The SDK interstitial is released first, then the wrapper's own cleanup
                        // runs.
                        super.destroy();
                    }
                };
            }
        },
        VIDEO {
            @Override
            public ProvidedInterstitial start(Context context, final AbstractAdClientView adClientView, int publisherId, int adspaseId) throws Exception {
                final Video video = new Video(context);
                video.getAdSettings().setPublisherId(publisherId);
                video.getAdSettings().setAdspaceId(adspaseId);
                if (PermissionUtils.isLocationPermitted(context)) {
                    Location location = null;
                    if (adClientView.getLocationWatcher() != null) {
                        location = adClientView.getLocationWatcher().getLocation();
                    }
                    setTargetingParamsToUserSettings(video.getUserSettings(), adClientView.getParamParser().getTargetingParams(), location);
                }
                // Video uses a VAST listener instead of the interstitial listener, so its
                // callbacks go through a different path to the client view.
                final VastAdListener vastAdListener = new VastAdListener(adClientView);
                video.setVastAdListener(vastAdListener);
                video.setVideoSkipInterval(3);

                video.asyncLoadNewBanner();
                return new ProvidedInterstitial(video) {
                    @Override
                    public void showAd() {
                        if (video != null) {
                            video.show();
                        } else {
                            vastAdListener.onFailedToReceiveAd(adClientView, "Error displaying video ad");
                        }
                    }

                    @Override
                    public void destroy() {
                        if (video != null) {
                            video.destroy();
                        }
                        super.destroy();
                    }
                };
            }
        };

        public abstract ProvidedInterstitial start(Context context, final AbstractAdClientView adClientView,
                                                   int publisherId, int adspaseId) throws Exception;
    }

    /**
     * optString returns defValue when the key is absent, so this never fails on a missing type.
     */
    private static String optAdNetworkParameter(JSONObject additionsParams, String key, String defValue) throws JSONException {
        return additionsParams.optString(key, defValue);
    }

    /**
     * Copies targeting fields into the SDK's user settings, skipping unset values so SDK defaults
     * stay in place.
     */
    private static void setTargetingParamsToUserSettings(final UserSettings settings, final TargetingParams targetingParams, final Location location) {
        if (targetingParams != null) {
            // An age of zero or below counts as unset and is not sent.
            if (targetingParams.getAge() > 0) {
                settings.setAge(targetingParams.getAge());
            }
            if (targetingParams.getGender() != null) {
                // Any non-null gender other than MALE is sent as FEMALE.
                settings.setUserGender(targetingParams.getGender() == Gender.MALE ? UserSettings.Gender.MALE : UserSettings.Gender.FEMALE);
            }
            if (targetingParams.getCity() != null) {
                settings.setCity(targetingParams.getCity());
            }
            if (targetingParams.getRegion() != null) {
                settings.setRegion(targetingParams.getRegion());
            }
            // COPPA is set on every call where targeting params exist, even when false.
            settings.setCOPPA(targetingParams.isForChildren());
            // An explicit targeting location wins over the device location; the watcher's location
            // is used only when none is given.
            if (targetingParams.getLocation() != null) {
                settings.setLatitude(targetingParams.getLocation().getLatitude());
                settings.setLongitude(targetingParams.getLocation().getLongitude());
            } else if (location != null) {
                settings.setLatitude(location.getLatitude());
                settings.setLongitude(location.getLongitude());
            }
            if (targetingParams.getKeywords() != null) {
                // Keywords are sent as one comma-separated string, e.g. ["news", "sport"] becomes
                // "news,sport"; search queries below use the same form.
                settings.setKeywordList(TextUtils.join(",", targetingParams.getKeywords()));
            }
            if (targetingParams.getSearchQueries() != null) {
                settings.setSearchQuery(TextUtils.join(",", targetingParams.getSearchQueries()));
            }
        } else if (location != null) {
            settings.setLatitude(location.getLatitude());
            settings.setLongitude(location.getLongitude());
        }
    }
}
