package app.http2;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.drive.g5_2;
import com.google.android.gms.internal.measurement.ca_2;
import com.google.android.gms.internal.measurement.k5_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.measurement.internal.r1;
import com.google.android.gms.measurement.internal.s1_2;
import com.google.android.gms.measurement.internal.t1_2;
import com.elvalio.http.ProtocolVersion;
import com.elvalio.http.util.CharArrayBuffer;
import com.elvalio.itelmobiledialer.home.ContactDetailsActivity;
import com.elvalio.itelmobiledialer.home.ContactDetailsNonUserActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import checks.Checks;
import functions.CancellationHandler;
import header.Callback;
import app.http.core.BufferedHeaderLine;
import app.http.core.HeaderWithElements;
import app.http.core.RequestLine;
import mapfactory.CameraUpdateFactoryDelegate;
import mapupdates.CameraUpdateHandle;
import app.prefs.DataCache;
import validation.Arguments;
import wrappers.WrappedObject;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.ThreadContextKt;
import kotlinx.coroutines.n0_2;
import kotlinx.coroutines.v1_2;
import kotlinx.coroutines.v_2;
import kotlinx.coroutines.x_2;
import kotlinx.coroutines.y0_2;

import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseErrorList;

public final class ContactDetailsOpener implements UtilsHolder, r1, Callback {

    public static final ContactDetailsOpener INSTANCE = new ContactDetailsOpener();

    public static CameraUpdateFactoryDelegate cameraUpdateFactory;

    public static final kotlinx.coroutines.internal.Symbol UNDEFINED = new kotlinx.coroutines.internal.Symbol("UNDEFINED");

    public static final kotlinx.coroutines.internal.Symbol REUSABLE_CLAIMED = new kotlinx.coroutines.internal.Symbol("REUSABLE_CLAIMED");

    public static final ContactDetailsOpener DEFAULT_INSTANCE = new ContactDetailsOpener();

    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Converts a byte array into a hexadecimal string,
     * inserting a '-' delimiter before every group of dashGroup bytes after the first
     *
     * @param arr the bytes to convert
     * @return a String with the bytes converted to hexadecimal
     */
    public static String bytesToHex(byte[] arr, int dashGroup) {
        char[] hexStr = new char[arr.length * 2
            + (dashGroup > 0 && arr.length > 0 ? ((arr.length - 1) / dashGroup) : 0)];
        int k = 0;
        for (int i = 0; i < arr.length; ++i) {
            if ((dashGroup > 0) && (i % dashGroup == 0) && (k > 0)) {
                hexStr[k++] = '-';
            }
            hexStr[k++] = HEX_DIGITS[(arr[i] & 0xF0) >>> 4];
            hexStr[k++] = HEX_DIGITS[arr[i] & 0x0F];
        }
        return new String(hexStr);
    }

    public static CameraUpdateHandle cameraUpdate(LatLng latLng) {
        try {
            CameraUpdateFactoryDelegate factory = cameraUpdateFactory;
            Checks.checkNotNull(factory, "CameraUpdateFactory is not initialized");
            WrappedObject wrapped = factory.newLatLng(latLng);
            return new CameraUpdateHandle(wrapped);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public static List parseFragment(String html, Element contextElement, String baseUri) {
        return new org.jsoup.parser.b_2().E(html, contextElement, baseUri, ParseErrorList.noTracking());
    }

    /**
     * Resumes the continuation with the result, dispatching it if the dispatcher asks for it
     * and otherwise running it on the current thread's event loop.
     */
    public static final void resumeCancellable(Continuation continuation, Object result, CancellationHandler onCancellation) {
        if (continuation instanceof kotlinx.coroutines.internal.f_2) {
            kotlinx.coroutines.internal.f_2 dispatched = (kotlinx.coroutines.internal.f_2) continuation;
            Object state = g5_2.n(result, onCancellation);
            CoroutineDispatcher dispatcher = dispatched.f;
            dispatched.getContext();
            if (dispatcher.p()) {
                dispatched.d = state;
                dispatched.c = 1;
                dispatched.f.m(dispatched.getContext(), dispatched);
            } else {
                kotlinx.coroutines.r1 eventLoopHolder = kotlinx.coroutines.r1.b;
                n0_2 eventLoop = kotlinx.coroutines.r1.a();
                if (eventLoop.G()) {
                    dispatched.d = state;
                    dispatched.c = 1;
                    eventLoop.z(dispatched);
                } else {
                    eventLoop.A(true);
                    try {
                        y0_2 job = dispatched.getContext().get(y0_2.y);
                        boolean cancelled;
                        if (job != null && !job.isActive()) {
                            CancellationException cause = job.t();
                            if (state instanceof v_2) {
                                ((v_2) state).b.invoke(cause);
                            }
                            dispatched.resumeWith(Result.constructor_impl(androidx.savedstate.e_2.b(cause)));
                            cancelled = true;
                        } else {
                            cancelled = false;
                        }
                        if (!cancelled) {
                            Continuation delegate = dispatched.g;
                            Object contextElement = dispatched.e;
                            CoroutineContext context = delegate.getContext();
                            Object previous = ThreadContextKt.c(context, contextElement);
                            v1_2 undispatched;
                            if (previous != ThreadContextKt.a) {
                                undispatched = x_2.b(delegate, context, previous);
                            } else {
                                undispatched = null;
                            }
                            try {
                                dispatched.g.resumeWith(result);
                            } finally {
                                if (undispatched == null || undispatched.t0()) {
                                    ThreadContextKt.a(context, previous);
                                }
                            }
                        }
                        while (eventLoop.I()) {
                        }
                    } catch (Throwable e) {
                        try {
                            dispatched.h(e, null);
                        } catch (Throwable fatal) {
                            eventLoop.r(true);
                            throw fatal;
                        }
                    }
                    eventLoop.r(true);
                }
            }
        } else {
            continuation.resumeWith(result);
        }
    }

    public static void openContactDetails(Activity activity, String lookupKey, String number) {
        String normalized = NumberFormatter.normalize(number);
        if (DataCache.nameMap.containsKey(normalized)) {
            Intent intent = new Intent(activity, ContactDetailsActivity.class);
            intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
            intent.putExtra("KEY_NUMBER", number);
            activity.startActivity(intent);
            return;
        }
        Intent nonUserIntent = new Intent(activity, ContactDetailsNonUserActivity.class);
        nonUserIntent.putExtra("KEY_LOOKUP_KEY", lookupKey);
        nonUserIntent.putExtra("KEY_NUMBER", number);
        activity.startActivity(nonUserIntent);
    }

    public static Object getBundleValue(Bundle bundle, String key, Class type, Object defaultValue) {
        Object value = bundle.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (type.isAssignableFrom(value.getClass())) {
            return value;
        }
        throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", key, type.getCanonicalName(), value.getClass().getCanonicalName()));
    }

    public static Object callWithClearedIdentity(k5_2 supplier) {
        try {
            return supplier.zza();
        } catch (SecurityException ignored) {
            long callingIdentity = Binder.clearCallingIdentity();
            try {
                return supplier.zza();
            } finally {
                Binder.restoreCallingIdentity(callingIdentity);
            }
        }
    }

    /**
     * Replaces each "%s" in the template with the next argument; arguments left over
     * are appended in square brackets.
     */
    public static String lenientFormat(String template, Object... args) {
        String text;
        int length = args.length;
        int argIndex = 0;
        for (int index = 0; index < length; index++) {
            Object arg = args[index];
            if (arg == null) {
                text = "null";
            } else {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    String description = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(description), e);
                    text = androidx.activity.result.d_2.a("<", description, " threw ").append(e.getClass().getName()).append(">").toString();
                }
            }
            args[index] = text;
        }
        StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
        int argCount = args.length;
        int start = 0;
        while (argIndex < argCount) {
            int placeholder = template.indexOf("%s", start);
            if (placeholder == -1) {
                break;
            }
            builder.append(template, start, placeholder);
            builder.append(args[argIndex]);
            argIndex++;
            start = placeholder + 2;
        }
        builder.append(template, start, template.length());
        if (argIndex < argCount) {
            builder.append(" [");
            builder.append(args[argIndex]);
            for (int rest = argIndex + 1; rest < args.length; rest++) {
                builder.append(", ");
                builder.append(args[rest]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    public static void putValue(Bundle bundle, Object value) {
        if (value instanceof Double) {
            bundle.putDouble("value", ((Double) value).doubleValue());
        } else if (value instanceof Long) {
            bundle.putLong("value", ((Long) value).longValue());
        } else {
            bundle.putString("value", value.toString());
        }
    }

    public CharArrayBuffer appendProtocolVersion(CharArrayBuffer buffer, ProtocolVersion version) {
        Arguments.notNull(version, "Protocol version");
        buffer.ensureCapacity(estimateProtocolVersionLength(version));
        buffer.append(version.getProtocol());
        buffer.append('/');
        buffer.append(Integer.toString(version.getMajor()));
        buffer.append('.');
        buffer.append(Integer.toString(version.getMinor()));
        return buffer;
    }

    public CharArrayBuffer formatHeader(CharArrayBuffer buffer, HeaderWithElements header) {
        Arguments.notNull(header, "Header");
        CharArrayBuffer result;
        if (header instanceof BufferedHeaderLine) {
            result = ((BufferedHeaderLine) header).getBuffer();
        } else {
            result = initBuffer(buffer);
            String name = header.getName();
            String value = header.getValue();
            int needed = name.length() + 2;
            result.ensureCapacity(value != null ? needed + value.length() : needed);
            result.append(name);
            result.append(": ");
            if (value != null) {
                int length = result.length();
                result.ensureCapacity(value.length() + length);
                for (int index = 0; index < value.length(); index++) {
                    char ch = value.charAt(index);
                    // line breaks and other vertical whitespace would end the header early
                    if (ch == '\r' || ch == '\n' || ch == '\f' || ch == '\u000b') {
                        ch = ' ';
                    }
                    result.append(ch);
                }
            }
        }
        return result;
    }

    public CharArrayBuffer formatRequestLine(CharArrayBuffer buffer, RequestLine requestLine) {
        Arguments.notNull(requestLine, "Request line");
        CharArrayBuffer result = initBuffer(buffer);
        String method = requestLine.getMethod();
        String uri = requestLine.getUri();
        int methodLength = method.length() + 1;
        int needed = uri.length() + methodLength + 1;
        result.ensureCapacity(estimateProtocolVersionLength(requestLine.getProtocolVersion()) + needed);
        result.append(method);
        result.append(' ');
        result.append(uri);
        result.append(' ');
        appendProtocolVersion(result, requestLine.getProtocolVersion());
        return result;
    }

    public CharArrayBuffer initBuffer(CharArrayBuffer buffer) {
        if (buffer != null) {
            buffer.clear();
        } else {
            buffer = new CharArrayBuffer(64);
        }
        return buffer;
    }

    @Override
    public Object zza() {
        s1_2 flags = t1_2.b;
        return ca_2.b.zza().h();
    }

    public static int oneBasedCode(int code) {
        if (code != 0) {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            return 0;
                        }
                        return 5;
                    }
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    public int estimateProtocolVersionLength(ProtocolVersion version) {
        return version.getProtocol().length() + 4;
    }
}
