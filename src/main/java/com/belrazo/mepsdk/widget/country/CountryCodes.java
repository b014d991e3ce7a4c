/*
 * Holds the fixed list of regions offered by the phone-number widget, plus small static helpers
 * over it. Each entry pairs an upper-case two-letter region code with an int from StringRes, which
 * the picker displays as the row's name. The array's order is both the order of rows in the picker
 * and the index its setup selects. isSupportedCountry checks a detected region against the list
 * and getDefaultCountry supplies the fallback. getCallingCode turns any region into a "+" dialing
 * prefix through libphonenumber, whether or not it is listed.
 */
package com.belrazo.mepsdk.widget.country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.res.StringRes;

/**
 * Used only through its static members.
 */
final class CountryCodes {
    /**
     * CountryPickerDialog wraps this array with Arrays.asList, which is a view over the same array
     * and not a copy. Reordering, adding or removing entries here therefore changes both the
     * picker rows and the index setup() computes. The picker matches codes case-sensitively while
     * isSupportedCountry ignores case, so codes are kept upper case, the form Locale.getCountry
     * and libphonenumber return.
     */
    final static CountryInfo[] countries = new CountryInfo[]{
            new CountryInfo("AF", StringRes.country_af),
            new CountryInfo("AL", StringRes.country_al),
            new CountryInfo("DZ", StringRes.country_dz),
            new CountryInfo("AD", StringRes.country_ad),
            new CountryInfo("AR", StringRes.country_ar),
            new CountryInfo("AM", StringRes.country_am),
            new CountryInfo("AW", StringRes.country_aw),
            new CountryInfo("AU", StringRes.country_au),
            new CountryInfo("AT", StringRes.country_at),
            new CountryInfo("AZ", StringRes.country_az),
            new CountryInfo("BH", StringRes.country_bh),
            new CountryInfo("BD", StringRes.country_bd),
            new CountryInfo("BY", StringRes.country_by),
            new CountryInfo("BE", StringRes.country_be),
            new CountryInfo("BA", StringRes.country_ba),
            new CountryInfo("BR", StringRes.country_br),
            new CountryInfo("BN", StringRes.country_bn),
            new CountryInfo("BG", StringRes.country_bg),
            new CountryInfo("CA", StringRes.country_ca),
            new CountryInfo("CL", StringRes.country_cl),
            new CountryInfo("CN", StringRes.country_cn),
            new CountryInfo("CO", StringRes.country_co),
            new CountryInfo("CR", StringRes.country_cr),
            new CountryInfo("HR", StringRes.country_hr),
            new CountryInfo("CY", StringRes.country_cy),
            new CountryInfo("CZ", StringRes.country_cz),
            new CountryInfo("DK", StringRes.country_dk),
            new CountryInfo("DO", StringRes.country_do),
            new CountryInfo("EC", StringRes.country_ec),
            new CountryInfo("EG", StringRes.country_eg),
            new CountryInfo("SV", StringRes.country_sv),
            new CountryInfo("EE", StringRes.country_ee),
            new CountryInfo("FI", StringRes.country_fi),
            new CountryInfo("FR", StringRes.country_fr),
            new CountryInfo("GE", StringRes.country_ge),
            new CountryInfo("DE", StringRes.country_de),
            new CountryInfo("GR", StringRes.country_gr),
            new CountryInfo("GT", StringRes.country_gt),
            new CountryInfo("HN", StringRes.country_hn),
            new CountryInfo("HK", StringRes.country_hk),
            new CountryInfo("HU", StringRes.country_hu),
            new CountryInfo("IS", StringRes.country_is),
            new CountryInfo("IN", StringRes.country_in),
            new CountryInfo("ID", StringRes.country_id),
            new CountryInfo("IE", StringRes.country_ie),
            new CountryInfo("IL", StringRes.country_il),
            new CountryInfo("IT", StringRes.country_it),
            new CountryInfo("JP", StringRes.country_jp),
            new CountryInfo("JO", StringRes.country_jo),
            new CountryInfo("KZ", StringRes.country_kz),
            new CountryInfo("KE", StringRes.country_ke),
            new CountryInfo("XK", StringRes.country_xk),
            new CountryInfo("KW", StringRes.country_kw),
            new CountryInfo("LV", StringRes.country_lv),
            new CountryInfo("LB", StringRes.country_lb),
            new CountryInfo("LT", StringRes.country_lt),
            new CountryInfo("LU", StringRes.country_lu),
            new CountryInfo("MK", StringRes.country_mk),
            new CountryInfo("MG", StringRes.country_mg),
            new CountryInfo("MY", StringRes.country_my),
            new CountryInfo("MV", StringRes.country_mv),
            new CountryInfo("MT", StringRes.country_mt),
            new CountryInfo("MU", StringRes.country_mu),
            new CountryInfo("MX", StringRes.country_mx),
            new CountryInfo("MD", StringRes.country_md),
            new CountryInfo("MA", StringRes.country_ma),
            new CountryInfo("NP", StringRes.country_np),
            new CountryInfo("NL", StringRes.country_nl),
            new CountryInfo("NZ", StringRes.country_nz),
            new CountryInfo("NI", StringRes.country_ni),
            new CountryInfo("NG", StringRes.country_ng),
            new CountryInfo("NO", StringRes.country_no),
            new CountryInfo("OM", StringRes.country_om),
            new CountryInfo("PK", StringRes.country_pk),
            new CountryInfo("PA", StringRes.country_pa),
            new CountryInfo("PY", StringRes.country_py),
            new CountryInfo("PE", StringRes.country_pe),
            new CountryInfo("PH", StringRes.country_ph),
            new CountryInfo("PL", StringRes.country_pl),
            new CountryInfo("PT", StringRes.country_pt),
            new CountryInfo("QA", StringRes.country_qa),
            new CountryInfo("RO", StringRes.country_ro),
            new CountryInfo("RU", StringRes.country_ru),
            new CountryInfo("SA", StringRes.country_sa),
            new CountryInfo("RS", StringRes.country_rs),
            new CountryInfo("SG", StringRes.country_sg),
            new CountryInfo("SK", StringRes.country_sk),
            new CountryInfo("SI", StringRes.country_si),
            new CountryInfo("ZA", StringRes.country_za),
            new CountryInfo("KR", StringRes.country_kr),
            new CountryInfo("ES", StringRes.country_es),
            new CountryInfo("LK", StringRes.country_lk),
            new CountryInfo("SE", StringRes.country_se),
            new CountryInfo("CH", StringRes.country_ch),
            new CountryInfo("TW", StringRes.country_tw),
            new CountryInfo("TH", StringRes.country_th),
            new CountryInfo("TR", StringRes.country_tr),
            new CountryInfo("UA", StringRes.country_ua),
            new CountryInfo("AE", StringRes.country_ae),
            new CountryInfo("GB", StringRes.country_gb),
            new CountryInfo("US", StringRes.country_us),
            new CountryInfo("UY", StringRes.country_uy),
            new CountryInfo("VN", StringRes.country_vn)
    };

    /**
     * Scans every entry linearly, ignoring case, so "us" and "US" both match. A null argument
     * returns false, since String.equalsIgnoreCase(null) is false. An empty string or a code
     * absent from the list, such as "001", also returns false.
     */
    static boolean isSupportedCountry(String country) {
        for (CountryInfo countryInfo : countries) {
            if (countryInfo.code.equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fallback for a detected region that is not listed; "US" is itself an entry, so the fallback
     * always passes isSupportedCountry.
     */
    static String getDefaultCountry() {
        return "US";
    }

    /**
     * Prefixes libphonenumber's numeric calling code: "US" gives "+1" and "GB" gives "+44".
     * Regions that share a code, such as CA and US, get the same string. A region libphonenumber
     * does not know yields 0, giving "+0".
     */
    static String getCallingCode(final String country) {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
    }
}
