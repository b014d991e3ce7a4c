/*
 * Immutable pair of a region code and the int the picker shows as that region's name.
 */
package com.belrazo.mepsdk.widget.country;

final class CountryInfo {
    final String code;
    final int dialingCode;

    CountryInfo(String code, int dialingCode) {
        this.code = code;
        this.dialingCode = dialingCode;
    }
}
