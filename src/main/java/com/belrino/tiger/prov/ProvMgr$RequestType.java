package com.belrino.tiger.prov;

/**
 * The flow that a verification or account update belongs to.
 */
public enum ProvMgr$RequestType {

    CREATE            ,
    BIND              ,
    REFRESH           ,
    UNBIND            ,
    SIGN_OUT          ;
}
