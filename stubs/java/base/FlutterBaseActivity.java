package base;

import android.app.Activity;

import channel.MethodResult;

/**
 * Stand-in for the Flutter activity base (the Flutter engine is not in this repository and is not
 * served by Maven Central). It hosts no engine: the calls that the Dart screens would make on the
 * app's method channel reach {@link #onMethodCall}, which the host (here, the launcher) calls.
 */
public abstract class FlutterBaseActivity extends Activity {

    public void onMethodCall(String method, Object arguments, MethodResult result) {
        result.notImplemented();
    }
}
