/*
 * OkHttp interceptor passing each request to NetworkUtils.execute, which fails it with an
 * IOException when offline.
 */
package im.crisp.client.internal.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class RequestExecutor implements Interceptor {

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return NetworkUtils.execute(chain);
    }

}
