// Stand-in for the device SDK's exception: thrown when a package of the SDK is not supported.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
