package app.config;

import com.belrino.tiger.api.HSConfigContainer;

/**
 * Single app id constant; readers always get the BELRINO value.
 */
public class AppIdConfig {

    public static final HSConfigContainer.AppId appId = HSConfigContainer.AppId.BELRINO;
}
