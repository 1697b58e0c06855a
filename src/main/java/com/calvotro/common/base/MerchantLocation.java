/*
 * Holds one merchant location's name, address parts, phone number and tax rate as public fields,
 * and formats a display label from them.
 */
package com.calvotro.common.base;

public class MerchantLocation {
    public String id;
    public String name;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phoneNumber;
    public Integer taxRate;
    
    @Override
    public String toString() {
        // A name that is not blank is returned alone. Otherwise the label joins address1, then ",
        // " with address2 and a newline, then city with ", ", then state with a space, then zip.
        // Any part that is null or only whitespace is skipped.
        String result = "";
        if (name != null && !name.trim().equals("")) {
            return name;
        }
        if (address1 != null && !address1.trim().equals("")) {
            result += address1;
        }
        if (address2 != null && !address2.trim().equals("")) {
            result += ", "; // add coma character
            result += address2;
            result += "\n"; // add new line if address2 presents
        }
        if (city != null && !city.trim().equals("")) {
            result += city;
            result += ", "; // add coma character
        }
        if (state != null && !state.trim().equals("")) {
            result += state;
            result += " ";
        }
        if (zip != null && !zip.trim().equals("")) {
            result += zip;
        }
        
        return result;
    }
}
