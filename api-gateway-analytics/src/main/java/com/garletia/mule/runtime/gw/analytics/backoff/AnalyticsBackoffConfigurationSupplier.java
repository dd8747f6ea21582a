/*
 * Builds the backoff configuration used for analytics calls. It reads the enabled flag and outage
 * status codes from a GatewayConfiguration and further outage codes from an
 * AnalyticsConfiguration, creating both anew on every get() call instead of holding them in
 * fields.
 */
package com.garletia.mule.runtime.gw.analytics.backoff;

import com.garletia.anypoint.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;

import java.util.function.Supplier;

public class AnalyticsBackoffConfigurationSupplier implements Supplier<BackoffConfiguration> {


    /**
     * These three values are shared by the backoff and backon settings below, which differ only in
     * their last argument, 3 versus 2.
     */
    public static final double BASE = 2.0;
    public static final double MULTIPLIER = 5.0;
    public static final double DISPERSION = 0.45;

    @Override
    public BackoffConfiguration get() {
        final GatewayConfiguration gatewayConfiguration = new GatewayConfiguration();
        final BackoffConfiguration.Builder builder = new BackoffConfiguration.Builder(gatewayConfiguration.platformClient()
                                                                                          .backoffEnabled());
        // Outage codes reach the builder twice: the platform-client ones here and the analytics
        // ones last.
        builder.statusCodes(gatewayConfiguration.platformClient().getOutagesStatusCodes());
        builder.backoff(BASE, MULTIPLIER, DISPERSION, 3);
        builder.backon(BASE, MULTIPLIER, DISPERSION, 2);
        builder.statusCodes(new AnalyticsConfiguration().getOutagesStatusCodes().toArray(new Integer[0]));
        return builder.build();
    }
}
