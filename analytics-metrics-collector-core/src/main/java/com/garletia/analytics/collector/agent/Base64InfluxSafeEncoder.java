package com.garletia.analytics.collector.agent;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.inject.Singleton;

/**
 * Base64 in the URL-safe alphabet without padding, so an encoded value holds none of the
 * characters that the Influx line protocol or the tag normalization would change ('=', '+').
 */
@Singleton
public class Base64InfluxSafeEncoder {

    public String encode(String value, Charset charset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(charset));
    }
}
