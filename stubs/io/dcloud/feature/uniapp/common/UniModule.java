// Stand-in for DCloud's uni-app SDK: the base class of native modules.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host when it makes the module. */
    public UniSDKInstance mUniSDKInstance;
}
