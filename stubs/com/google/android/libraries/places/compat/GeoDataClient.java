// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places:places-compat, a Google
// service, not served here): looks places up by id;
// with no Places service to ask, each lookup fails.
package com.google.android.libraries.places.compat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeoDataClient {
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        return Tasks.forException(new IllegalStateException("Places service not available"));
    }
}
