/*
 * Translates numeric error codes from two sources into one shared set of codes, and maps those
 * codes to English messages. toErrorCode takes server codes and getErrorCategory takes the index
 * of a ListItem. Both fall back to 0, which getErrorMessage reports as "Unknown error". Callers
 * chain toErrorCode and getErrorMessage to fill an onError callback.
 */
package app.core;

import com.belrazo.meetsdk.ListItem;

public class ErrorMapper {

    // Maps a server error code to an SDK error code.
    public static int toErrorCode(int errorCode) {
        // Several server codes collapse into one result; for example 100, 150 and 413 all give 4.
        // Any code not listed, such as 200, gives 0.
        switch (errorCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                return 4;
            case 400:
                return 9;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                return 6;
            case 403:
                return 3;
            case 404:
            case 406:
            case 409:
            case 60010:
                return 7;
            case 408:
                return 5;
            case 412:
                return 8;
            case 3000:
                return 2;
            case 10201:
                return 1;
            case 60020:
                return 11;
            case 60030:
                return 12;
            case 60040:
                return 13;
            default:
                return 0;
        }
    }

    // Maps a meet SDK error code to an SDK error code.
    public static int getErrorCategory(ListItem listItem) {
        // Only the ListItem's index is inspected; e.g. index 770 yields 3, and the result 10 is
        // reachable only here, never from toErrorCode.
        int index = listItem.getIndex();
        switch (index) {
            case 2:
                return 9;
            case 3:
            case 4:
                return 2;
            case 258:
            case 514:
            case 515:
                return 8;
            case 260:
            case 771:
            case 775:
                return 7;
            case 516:
            case 770:
                return 3;
            case 1027:
            case 1283:
                return 10;
        }
        return 0;
    }

    /**
     * Covers codes 1 through 13; 0 or any other value, including negatives, falls through to
     * "Unknown error".
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 6:
                return "Invalid account info";
            case 3:
                return "No permission for the request";
            case 4:
                return "Exceed limit of the user’s plan";
            case 10:
                return "The request is not supported by the device or declined by the user";
            case 5:
                return "Request timeout";
            case 8:
                return "The precondition of the request is not satisfied";
            case 9:
                return "The request is not valid which typically means parameter error";
            case 7:
                return "Some object related with the request is invalid";
            case 2:
                return "No network connection";
            case 1:
                return "No account is linked yet";
            case 11:
                return "Meeting already ended";
            case 12:
                return "Incorrect meet password";
            case 13:
                return "Waiting list is enabled";
        }
        return "Unknown error";
    }

}
