// Stand-in for DCloud's uni-app SDK: the JS callback that a module answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the JS side; the callback is spent afterwards. */
    void invoke(Object data);

    /** Answers the JS side and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
