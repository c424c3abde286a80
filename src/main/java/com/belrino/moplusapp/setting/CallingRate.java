/*
 * Holds one rate entry as three strings: a dialing code, a destination country name and rate text.
 * CallingRateActivity shows the country and the rate, and it parses the SMS rate text as a float.
 */
package com.belrino.moplusapp.setting;

public class CallingRate {
    private String code;
    private String destCountry;
    private String rate;
    public CallingRate(String code, String destCountry, String rate) {
        super();
        this.setCode(code);
        this.setDestCountry(destCountry);
        this.setRate(rate);
    }
    public String getCode() {
        return code;
    }
    public String getDestCountry() {
        return destCountry;
    }
    public String getRate() {
        return rate;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public void setDestCountry(String destCountry) {
        this.destCountry = destCountry;
    }
    public void setRate(String rate) {
        this.rate = rate;
    }
}
