/*
 * Stand-in: the Supersonic ("LanraNia") SDK's brand-connect parameters; never built here.
 */
package com.lanrania.sdk.android;

public class BrandConnectParameters {
}
