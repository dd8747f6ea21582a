/*
 * Base for Mule 3 listeners that record invocations. It reads a processor's operation name,
 * connector and remote host from its fields and class name, reads inbound message properties as
 * strings, and builds ids for outbound calls. An outbound id joins a per-thread index with a
 * per-thread counter, both held in thread locals. The counter changes only through
 * incrementOutboundInvocationCounter, so two ids generated on one thread without an increment
 * between them are equal.
 */
package com.garletia.analytics.collector.agent;

import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.metrics.InvocationContext;
import com.garletia.analytics.collector.metrics.Metrics;
import com.garletia.analytics.collector.metrics.NodeType;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.ThreadSafeAccess;

public abstract class AbstractListener {
    protected static final Logger LOGGER = LogManager.getLogger(AbstractListener.class);
    protected static final String HOST_HEADER = "host";
    protected static final String REQUEST_PATH = "http.request.path";
    protected static final String HTTP_STATUS_PROP = "http.status";

    protected final Configuration configuration;
    protected final MuleContext muleContext;
    private static final AtomicInteger nextThreadId = new AtomicInteger(0);

    public AbstractListener(Configuration configuration, MuleContext context) {
        this.configuration = configuration;
        muleContext = context;
    }

    private static final ThreadLocal<Integer> currentThreadId = new ThreadIndexLocal();

    /**
     * Returns the shared static AtomicInteger itself rather than its current value.
     */
    static AtomicInteger getInvocationCounter() {
        return nextThreadId;
    }

    private static final ThreadLocal<Long> outboundInvocationCounter = new ThreadLongLocal();

    protected static void incrementOutboundInvocationCounter() {
        // Read-then-set is not atomic, but it touches only the current thread's value, so threads
        // cannot interfere.
        outboundInvocationCounter.set(outboundInvocationCounter.get()+1);
    }

    /*
    Returns ID for a side effect outbound invocation.
    The id combines the given invocation id, a per-thread id and the count of outbound invocations made by the current thread.
     */
    protected static String generateOutboundInvocationId(String muleInvocationId) {
        // With invocation id m1, a thread index of 3 and a counter reading 2, the result is
        // "m1/3/2".
        return muleInvocationId+ "/" + currentThreadId.get() + "/" + outboundInvocationCounter.get();
    }

    /**
     * Cuts an id to the 36 characters of a message id, e.g. a correlation id with a suffix; a
     * shorter id is kept.
     */
    protected static String trimInvocationId(String invocationId) {
        // StringUtils.left returns null for a null id.
        return StringUtils.left(invocationId, 36);
    }

    /**
     * Return the operationName field of the processor
     * @return null if the field cannot be read or is not set
     */
    protected static @Nullable String getOperationName(Object processor){
        try {
            // A missing field, an unreadable field and a field set to null (whose toString throws)
            // all end in the catch and give null.
            return FieldUtils.readField(processor, "operationName", true).toString();
        } catch (Exception ex){
            return null;
        }
    }

    /**
     * Weak keys let an entry disappear once its component is no longer strongly referenced; the
     * wrapper synchronizes each single call.
     */
    private final Map<Object, String> operationNameCache = Collections.synchronizedMap(new WeakHashMap());

    /**
     * For an outbound component, modules that run inside the app (Metrics.shouldExclude) are no
     * remote calls, and false is returned for them.
     */
    protected boolean resolveType(InvocationContext context, Object component, boolean outbound) {
        String operationName;
        // containsKey is checked rather than a null result so that a null operation name is cached
        // too and the reflective read is not repeated.
        if (operationNameCache.containsKey(component)) {
            operationName = operationNameCache.get(component);
        } else {
            operationName = getOperationName(component);
            operationNameCache.put(component, operationName);
        }

        if (null != operationName) {
            context.setOperation(operationName);
        }

        String processorClassName = component.getClass().getName();
        // For org.mule.module.http.internal.request.DefaultHttpRequester, group 2 is "http" and
        // group 3 is "internal"; class names outside org.mule.module or org.mule.modules do not
        // match and give false.
        Matcher matcher = processorPattern.matcher(processorClassName);

        if ( matcher.find() && matcher.group(2) != null ) {
            String processor = matcher.group(2);
            NodeType nodeType = NodeType.getTypeFromProcessor(processor);
            // Unknown processor: retry with the next package segment appended
            if ( NodeType.OTHER == nodeType && matcher.group(3) != null ) {
                String fullProcessor = processor + "." + matcher.group(3);
                NodeType fullNodeType = NodeType.getTypeFromProcessor(fullProcessor);
                if ( NodeType.OTHER != fullNodeType ) {
                    processor = fullProcessor;
                    nodeType = fullNodeType;
                }
            }
            String hostName = nodeType.getHostNameFromType(processor);
            // An excluded outbound target returns false before connector and remote host are set,
            // though the operation name may already be on the context.
            if (outbound && Metrics.shouldExclude(hostName)) {
                return false;
            }
            context.setConnector(nodeType.getProcessorName());
            context.setRemoteHost(hostName);
            return true;
        }
        return false;
    }

    @Nullable
    protected String getInboundPropertyAsString(MuleMessage message, String prop) {
        Object value = message.getInboundProperty(prop);
        return value == null ? null : value.toString();
    }

    @Nullable
    protected String resolveHostHeader(MuleMessage message) {
        return getInboundPropertyAsString(message, HOST_HEADER);
    }

    @Nullable
    protected String resolveRequestPath(MuleMessage message) {
        return getInboundPropertyAsString(message, REQUEST_PATH);
    }

    protected static void resetAccess(Object message) {
        // Messages that do not implement ThreadSafeAccess are left untouched.
        if ( message instanceof ThreadSafeAccess)
            ((ThreadSafeAccess) message).resetAccessControl();
    }

    private static final String PROCESSOR_REGEX = "^org\\.mule\\.(module|modules)\\.(.*?)\\.(.*?)(\\.|$)";
    private static final Pattern processorPattern = Pattern.compile(PROCESSOR_REGEX);
}
