package im.crisp.client.internal.network;

import oc.a0_2;
import oc.p_2;

import tc.g_2;

/**
 * Routes every request through NetworkUtils so the connectivity check applies.
 */
public final class RequestExecutor implements p_2 {

    @Override
    public final a0_2 a(g_2 request) {
        return NetworkUtils.execute(request);
    }

}
