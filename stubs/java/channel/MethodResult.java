package channel;

/** Stand-in for the Flutter method channel's result: how the Java side answers one Dart call. */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
