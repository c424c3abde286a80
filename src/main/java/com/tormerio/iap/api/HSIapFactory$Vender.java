package com.tormerio.iap.api;

public enum HSIapFactory$Vender {
    GOOGLE("google");
    
    public String value;

    private HSIapFactory$Vender(String value) {
        this.value = value;
    }

    /**
     * matches the lowercase value field, not the constant name, so get("GOOGLE") and get(null)
     * both return null
     */
    public static HSIapFactory$Vender get(String value) {
        HSIapFactory$Vender[] venders = values();
        int length = venders.length;
        int index = 0;
        HSIapFactory$Vender found = null;
        while (index < length) {
            HSIapFactory$Vender vender = venders[index];
            found = vender;
            if (vender.value.equals(value)) {
                return found;
            }
            index += 1;
        }
        return null;
    }
}
