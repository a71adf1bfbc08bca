package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpful methods to format data
 */
public class FormatHelper {

    /**
     * pad the number with a leading 0 to at least two digits
     * @param nb
     * @return [String] the string built
     */
    public static String format0(int nb){
        // Example: 7 gives "07" and 12 gives "12". Longer numbers are not cut.
        return String.format("%02d", nb);
    }

    /**
     * Below 60 the minute string is used. From 60 up only whole hours are shown, so 135 gives 2 in
     * the hour string and the 15 minutes are dropped.
     */
    public static String formatAppro(Context c, int appro) {
        String ca;
        if(appro >= 60){
            ca = c.getString(R.string.hour, (int) Math.floor(appro/60));
        }
        else ca = c.getString(R.string.min, appro);
        return ca;
    }

    /**
     * Allows to convert a Calendar instance to a string
     *
     * @param calendar [Calendar] the instance to convert
     * @return [String] the calendar instance convert in string
     */
    public static String formatCalToString(Calendar calendar){
        // Must stay in step with the first pattern in formatStringToCal so the output can be
        // parsed back.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        return formatter.format(calendar.getTime());
    }

    /**
     * Allows to convert a string to a Calendar instance
     *
     * @param str [String] the calendar instance convert in string
     * @return Calendar instance; the current time if the string can't be parsed
     */
    public static Calendar formatStringToCal(String str){
        Calendar calCd = null;
        SimpleDateFormat reader = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        boolean error = false;

        // Tries the space-separated pattern first, then the 'T' form with milliseconds. Since the
        // instance exists before parsing, a string matching neither comes back as the current
        // time.
        try {
            calCd = Calendar.getInstance();
            calCd.setTime(reader.parse(str));
        } catch (ParseException e) {
            error = true;
        }

        if(error){
            reader = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                calCd = Calendar.getInstance();
                calCd.setTime(reader.parse(str));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return calCd;
    }

    /**
     * Only the 'T' form with milliseconds is accepted. On failure this returns null, unlike
     * formatStringToCal.
     */
    public static Date formatDate(String date){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date_cd = null;
        try {
            date_cd = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date_cd;
    }

    /**
     * Allow to convert a Calendar instance to a String in format "yyyy-MM-dd"
     * @param calendar [Calendar] the instance to convert
     * @return [String] the string built
     */
    public static String formatCalToDateString(Calendar calendar){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        return formatter.format(calendar.getTime());
    }

    /**
     * Allow to convert a String with a format "yyyy-MM-dd" in a Calendar instance
     * @param str [String] to convert
     * @return [Calendar] instance; the current time if the string can't be parsed
     */
    public static Calendar formatDateStringToCal(String str){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calCd = null;
            // Same rule as formatStringToCal: an unparsable string yields the current date and
            // time.
            try {
                calCd = Calendar.getInstance();
                calCd.setTime(formatter.parse(str));
            } catch (ParseException e) {
            }
        return calCd;
    }

    public static String roundOneDecimalToString(double number){
        // At most one decimal, rounded half up: 2.25 gives "2.3" and 3.0 gives "3". The decimal
        // separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(number);
    }

    /**
     * Allow to check if a phone number is a valid mobile phone number, and give it back with its country code if it is
     *
     * @param originalPhoneNumber the string phone number as other formats
     * @param locale the local resource that may help dissociate all formats
     * @return the PhoneNumberISO, valid only if the number is a valid mobile phone number
     */
    public static PhoneNumberISO formatPhoneNumberToE164(String originalPhoneNumber, Locale locale){
        // The result stays invalid when the locale is missing, parsing fails, or the type is
        // neither MOBILE nor FIXED_LINE_OR_MOBILE.
        PhoneNumberISO phoneNumberISO = new PhoneNumberISO();
        boolean isValid = false;// indicate if the phone number is valid;
        PhoneNumberUtil.PhoneNumberType isMobile = null;// indicate if the phone number is a mobile phone number
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String country = null;
        if(locale != null) country = locale.getCountry();// get the iso2 country code
        if(country != null){
            try {
                country = country.toUpperCase();
                Log.d("MSTOP PHONE_1 ISO", country);
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(originalPhoneNumber, country);// parse the phone number for a given country
                Log.d("MSTOP PHONE_1 Form", phoneNumber.toString());
                isValid = phoneNumberUtil.isValidNumber(phoneNumber);// extra check of validation
                isMobile = phoneNumberUtil.getNumberType(phoneNumber);// get the phone number type
            } catch (NumberParseException|NullPointerException e) {
                e.printStackTrace();
            }
        }
        if(isValid && (PhoneNumberUtil.PhoneNumberType.MOBILE == isMobile || PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == isMobile)){// in case it's a mobile phone number or can be a mobile phone number.
            // The string is stored exactly as given, not reformatted. country_iso is the
            // upper-cased locale country it was parsed against.
            phoneNumberISO.phone_number = originalPhoneNumber;
            phoneNumberISO.country_iso = country;
            phoneNumberISO.isValid = true;
            Log.d("MSTOP PHONE_1", phoneNumberISO.phone_number);
        }
        return phoneNumberISO;
    }

    /**
     * Model for a PhoneNumberISO object
     */
    public static class PhoneNumberISO{
        public String phone_number;
        public String country_iso;
        private boolean isValid;
        public PhoneNumberISO(){
            phone_number = null;
            country_iso = null;
            isValid = false;
        }
        /**
         * All three conditions must hold, so a default-built instance always reports false.
         */
        public boolean isValid(){ return isValid && phone_number != null && country_iso != null;}
    }


}
