/*
 * Copies user targeting values from AdSettings into static calls on g_2, starting with
 * g_2.a(activity, accountId). Each optional value is checked, passed only when present, and then
 * logged under the tag InMobiBaseProvider. Text values are first turned into names for valueOf on
 * c_2, d_2 or h_2. City, state and country go in one call, and marital status is sent even when
 * unset.
 */
package com.d.a.display.support;

import android.app.Activity;
import android.location.Location;

import com.ads.sdk.AdSettings;
import com.torroza.ads.MaritalStatus;
import com.mobile.ads.core.Logger;
import com.inmobi.a.c_2;
import com.inmobi.a.d_2;
import com.inmobi.a.g_2;
import com.inmobi.a.h_2;

import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class InMobiTargetingSetup extends AdMessenger
{
    /**
     * Setup InMobi Targeting with various properties from the ad settings
     */
    public static void setup (Activity activity, String accountId)
    {
        // Runs before every targeting call below, whichever settings are present.
        g_2.a (activity, accountId);

        // Set age, if available
        int age = AdSettings.getAge ();
        // Zero or a negative age counts as absent, so 0 skips the call; income below follows the
        // same rule.
        if (age > 0)
        {
            g_2.b (age);
            Logger.debug ("InMobiBaseProvider", " setting age to " + age);
        }

        // Set area code, if available
        String areaCode = AdSettings.getAreaCode ();
        if (areaCode != null)
        {
            // The overloads of g_2.a and g_2.b are chosen by argument type, so this String call is
            // separate from the int age call above.
            g_2.b (areaCode);
            Logger.debug ("InMobiBaseProvider", " setting area code to " + areaCode);
        }

        // Set the location information, if available
        if (AdSettings.getLocationProvider () != null)
        {
            Location location = AdSettings.getLocationProvider ().getLocation ();
            g_2.a (location);
            Logger.debug ("InMobiBaseProvider", " setting current location to " + location);
        }

        // Provide birthday target
        GregorianCalendar birthday = AdSettings.getBirthday ();
        if (birthday != null)
        {
            g_2.a (birthday);
            Logger.debug ("InMobiBaseProvider", " setting birthday to " + birthday);
        }

        // Provide ethnicity target
        if (AdSettings.getEthnicity () != null)
        {
            String ethnicity = AdSettings.getEthnicity ().toString ();
            String ethnicityString = "UNKNOWN";
            // Matches by case-sensitive prefix, so "White" becomes CAUCASIAN, while "white" or any
            // text without a listed prefix stays UNKNOWN.
            if (ethnicity.startsWith ("African"))
            {
                ethnicityString = "AFRICANAMERICAN";
            }
            else if (ethnicity.startsWith ("White"))
            {
                ethnicityString = "CAUCASIAN";
            }
            else if (ethnicity.startsWith ("Asian"))
            {
                ethnicityString = "ASIAN";
            }
            else if (ethnicity.startsWith ("Hispanic"))
            {
                ethnicityString = "HISPANIC";
            }
            else if (ethnicity.startsWith ("Other"))
            {
                ethnicityString = "OTHER";
            }
            g_2.a (c_2.valueOf (ethnicityString));
            Logger.debug ("InMobiBaseProvider", " setting ethnicity to " + ethnicityString);
        }

        // Provide gender target
        if (AdSettings.getGender () != null)
        {
            // Upper-cased in the device's default locale, so "Female" becomes FEMALE; only OTHER
            // is renamed, to UNKNOWN, and every other name goes to d_2.valueOf unchanged.
            String gender = AdSettings.getGender ().toString ().toUpperCase (Locale.getDefault ());
            if (gender.equals ("OTHER"))
                gender = "UNKNOWN";
            g_2.a (d_2.valueOf (gender));
            Logger.debug ("InMobiBaseProvider", " setting gender to " + gender);
        }

        // Provide income target
        int income = AdSettings.getIncome ();
        if (income > 0)
        {
            g_2.a (income);
            Logger.debug ("InMobiBaseProvider", " setting income to " + income);
        }

        // Provide interest target
        String interest = AdSettings.getInterests ();
        // Passed as one string, exactly as AdSettings returns it.
        if (interest != null)
        {
            g_2.c (interest);
            Logger.debug ("InMobiBaseProvider", " setting Interests to " + interest);
        }

        String city = AdSettings.getCity ();
        String state = AdSettings.getState ();
        String country = AdSettings.getCountry ();

        // The location counts as given when any one of city, state or country is non-empty, so an
        // empty city with state "CA" still qualifies.
        boolean locSet = false;
        if (city != null && city.length () > 0)
        {
            locSet = true;
        }
        else if (state != null && state.length () > 0)
        {
            locSet = true;
        }
        else if (country != null && country.length () > 0)
        {
            locSet = true;
        }

        if (locSet)
        {
            // Missing parts become empty strings so all three arguments are non-null, e.g. city
            // "Austin", state null, country null gives ("Austin", "", "").
            if (city == null)
            {
                city = "";
            }
            if (state == null)
            {
                state = "";
            }
            if (country == null)
            {
                country = "";
            }

            g_2.a (city, state, country);
            Logger.debug (String.format ("%s setting city state country to '%s', '%s', '%s'",
                    "InMobiBaseProvider", city, state, country));
        }

        MaritalStatus ms = AdSettings.getMaritalStatus ();
        // Unlike the other values, marital status is always sent, and a null setting sends
        // UNKNOWN.
        String maritalStatus = "UNKNOWN";
        if (ms != null)
        {
            maritalStatus = ms.toString ();
            // Only these three texts are renamed, with Married mapped to RELATIONSHIP; any other
            // text is passed in its original case.
            if (maritalStatus.equals ("Divorced"))
                maritalStatus = "DIVORCED";
            else if (maritalStatus.equals ("Single"))
                maritalStatus = "SINGLE";
            else if (maritalStatus.equals ("Married"))
                maritalStatus = "RELATIONSHIP";
        }
        g_2.a (h_2.valueOf (maritalStatus));
        Logger.debug ("InMobiBaseProvider", " setting marital status to " + maritalStatus);

        // Set postal code, if available
        String postalCode = AdSettings.getPostalCode ();
        if (postalCode != null)
        {
            g_2.a (postalCode);
            Logger.debug ("InMobiBaseProvider", " setting postal code to " + postalCode);
        }

        // The no-argument g_2.b call is made only to build this log line.
        Logger.debug ("InMobiBaseProvider", "SDK is initialized using InMobi version " + g_2.b ());
    }
}
