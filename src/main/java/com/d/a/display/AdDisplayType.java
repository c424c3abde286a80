/*
 * Kinds of display that AdProvider.show switches on; Extern has no case there.
 */
package com.d.a.display;

public enum AdDisplayType
{

	View, Extern, Video
}
