/*
 * Stand-in: extras of one Google Mobile Ads mediation network (obfuscated build's names); carries nothing.
 */
package com.google.a.a.d;

public class a_2 {
}
