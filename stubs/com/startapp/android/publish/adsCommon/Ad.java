// Stand-in for the StartApp SDK's Ad.
package com.startapp.android.publish.adsCommon;

/**
 * Empty here, unlike the StartApp SDK's Ad, which has getErrorMessage().
 */
public abstract class Ad {
}
