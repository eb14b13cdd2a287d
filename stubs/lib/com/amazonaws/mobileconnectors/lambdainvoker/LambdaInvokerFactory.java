// Replacement for the unserved aws-android-sdk-lambda library: builds proxies that invoke Lambda functions.
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Each call of a {@link LambdaFunction} method POSTs its argument as JSON to
 * {@code <endpoint>/2015-03-31/functions/<name>/invocations} and reads the reply JSON into the
 * method's return type. The endpoint is the system property {@code lambda.endpoint}, by default
 * the region's Lambda service; only requests to the service itself are signed, so credentials are
 * asked for only then.
 */
public class LambdaInvokerFactory {
    public static final String ENDPOINT_PROPERTY = "lambda.endpoint";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The context is stored but never read; the real factory builds a client context header from
     * it.
     */
    private final Context context;
    private final Regions region;
    private final AWSCredentialsProvider credentialsProvider;
    private final Gson gson = new Gson();

    LambdaInvokerFactory(Context context, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.context = context;
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> interfaceClass) {
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] {interfaceClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        return invokeFunction(method, args);
                    }
                });
    }

    private Object invokeFunction(Method method, Object[] args) {
        LambdaFunction function = method.getAnnotation(LambdaFunction.class);
        if (function == null) {
            throw new UnsupportedOperationException(method.getName() + " is not a @LambdaFunction");
        }
        String name = function.functionName().isEmpty() ? method.getName() : function.functionName();
        // The lambda.endpoint property has no counterpart in the real library, which always calls
        // the region's Lambda service.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, "https://lambda." + region.getName() + ".amazonaws.com");
        String path = "/2015-03-31/functions/" + name + "/invocations";
        byte[] body = (args == null || args.length == 0) ? new byte[0] : gson.toJson(args[0]).getBytes(UTF8);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // Every call is a synchronous RequestResponse invocation; the real library lets the
            // annotation choose Event or DryRun and ask for the function's log tail.
            conn.setRequestProperty("X-Amz-Invocation-Type", "RequestResponse");
            // Requests to other hosts go unsigned and never touch the credentials provider,
            // whereas the real factory signs every request.
            if (URI.create(endpoint).getHost().endsWith(".amazonaws.com")) {
                for (Map.Entry<String, String> header : sign(endpoint, path, body).entrySet()) {
                    if (!header.getKey().equalsIgnoreCase("Host")) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            String reply = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status >= 400) {
                throw new AmazonClientException("Lambda " + name + " returned HTTP " + status + ": " + reply);
            }
            String functionError = conn.getHeaderField("X-Amz-Function-Error");
            if (functionError != null) {
                throw new LambdaFunctionException(functionError, reply);
            }
            if (method.getReturnType() == void.class) {
                return null;
            }
            return gson.fromJson(reply, method.getGenericReturnType());
        } catch (IOException e) {
            throw new AmazonClientException("Lambda " + name + " invoke failed", e);
        }
    }

    private Map<String, String> sign(String endpoint, String path, byte[] body) {
        DefaultRequest<Object> request = new DefaultRequest<Object>("AWSLambda");
        request.setEndpoint(URI.create(endpoint));
        request.setResourcePath(path);
        request.setHttpMethod(HttpMethodName.POST);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("X-Amz-Invocation-Type", "RequestResponse");
        request.setContent(new ByteArrayInputStream(body));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("lambda");
        signer.setRegionName(region.getName());
        signer.sign(request, credentialsProvider.getCredentials());
        return request.getHeaders();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        in.close();
        return new String(buffer.toByteArray(), UTF8);
    }

    public static class Builder {
        private Context context;
        private Regions region;
        private AWSCredentialsProvider credentialsProvider;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder region(Regions region) {
            this.region = region;
            return this;
        }

        public Builder credentialsProvider(AWSCredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return this;
        }

        public LambdaInvokerFactory build() {
            if (context == null || region == null || credentialsProvider == null) {
                throw new IllegalArgumentException("context, region and credentialsProvider are required");
            }
            return new LambdaInvokerFactory(context, region, credentialsProvider);
        }
    }
}
