/*
 * Passes device network connect and disconnect callbacks to ChatFragment's offline banner, posting
 * each through AppExecutors and skipping it if the fragment is detached. Losing the network
 * requests the banner. Regaining it hides the banner only if ChatCapabilities.isConnected also
 * reports a connection.
 */
package im.crisp.client.internal.ui.fragment;

import androidx.annotation.NonNull;

import im.crisp.client.internal.chat.ChatCapabilities;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.ui.AppExecutors;
import im.crisp.client.internal.ui.FragmentUtils;

class OnlineStateListener implements NetworkUtils.ConnectionListener {

    final ChatFragment chatFragment;

    public OnlineStateListener(@NonNull ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onConnected() {
        AppExecutors.post(this::hideOfflineIfOnline);
    }

    @Override
    public void onDisconnected() {
        AppExecutors.post(this::showOfflineIfVisible);
    }

    void showOfflineIfVisible() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        chatFragment.setOfflineBannerVisible(true);
    }

    void hideOfflineIfOnline() {
        if (!FragmentUtils.isAttached(chatFragment)) {
            return;
        }
        // If the network returns but the chat connection does not, the banner stays.
        if (ChatCapabilities.isConnected()) {
            chatFragment.setOfflineBannerVisible(false);
        }
    }
}
