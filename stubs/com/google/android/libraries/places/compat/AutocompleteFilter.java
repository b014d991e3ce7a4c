// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places:places-compat, a Google
// service, not served here): which kinds of place a suggestion query keeps; this service keeps all.
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {
}
