/*
 * Names the transition animations for banners, each tied to an integer code.
 */
package com.ralraria.ad;

public enum TransitionType
{
    FlipFromRight(0),
    CurlUp(1),
    SlideFromRight(2),
    PushFromRight(3),
    None(100);

    private int code;

    TransitionType(int code)
    {
        this.code = code;
    }

    /**
     * Accepts only codes 0 to 3 and 100; any other code, such as 4, returns null, so callers must
     * handle a missing transition.
     */
    public static TransitionType fromCode(int code)
    {
        switch (code)
        {
            case 0:
                return FlipFromRight;
            case 1:
                return CurlUp;
            case 2:
                return SlideFromRight;
            case 3:
                return PushFromRight;
            case 100:
                return None;
        }
        return null;
    }
}
