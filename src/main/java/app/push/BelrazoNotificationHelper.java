/*
 * Decides whether an incoming push intent should be shown, and turns it into display text.
 * preProcessNotification runs three checks in sequence: the belrazo extra, the board of the
 * pending callback, and the owning user id. buildMessageText picks the text in one of three ways.
 * It uses the body extra if present. Otherwise it picks a generic privacy string keyed by
 * original_loc_key, or a localized template keyed by action_loc_key and filled from the arg1 to
 * arg4 extras. The contexts, account list, pending callback and last login id are read from
 * ApplicationDelegate and related classes on each call, so results follow the app's current
 * session.
 */
package app.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.List;

import app.meet3.AccountListInteractor;
import app.kit.ApplicationDelegate;
import app.model.AccountEntity;
import app.model.UserBinder;
import app.res.StringRes;
import util.StringUtils;
import app.ui.base.ThemedContextWrapper;
import app.util4.DateFormatter;
import app.util4.SipAddressParser;

import notify.NotificationIdStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelrazoNotificationHelper {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String logTag = "a";

    public static void init() {

    }

    /**
     * 取消对应的通知
     *
     * @param tag 通知对应tag
     */
    public static void cancelNotificationByTag(String tag) {
        // The tag is looked up in NotificationIdStore to find the id the notification was posted
        // under. A result of -1 is treated as no notification for that tag, so the cancel is
        // skipped.
        int id = NotificationIdStore.getNotificationId(ApplicationDelegate.getContext(), tag);
        if (id != -1) {
            NotificationManager manager = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(id);
        }
    }

    /**
     * Only forwards to buildMessageText; getNotificationMessageText also reaches the builder
     * through here.
     */
    public static String getMessageText(Context ctx, Intent intent){
        return buildMessageText(ctx, intent);
    }

    /**
     * Resolves the text in a fixed order. A non-empty body extra wins outright. Next, a true
     * is_privacy flag switches to the generic strings of getOriginalMessageText. Only then is
     * action_loc_key matched against the known keys. Returns null for a null intent, for a key
     * that no branch knows, and when the date check in TDAA or FDAA fails. For example, body="Hi"
     * together with is_privacy="true" still returns "Hi".
     */
    public static String buildMessageText(Context ctx, Intent intent) {
        String text = null;
        // All template strings below are read through this wrapper. The privacy path formats with
        // the raw ctx instead.
        ContextWrapper ctxWrapper = new ThemedContextWrapper(ctx, null);
        if (intent == null) {
            return null;
        }

        // A ready-made body skips every key lookup, so a push that carries body never depends on
        // its loc key or args.
        String body = intent.getStringExtra("body");
        if (!TextUtils.isEmpty(body)) {
            return body;
        }
        // Privacy is checked before action_loc_key, so a private push never reaches the templates
        // that would print names, emails or file names from the args.
        if (hasPrivacyFlag(intent)) //privacy, parse orignal message
            return getOriginalMessageText(ctx, intent);

        // Each key can match at most one branch. Some branches return at once. Others only set
        // text and pass through the remaining checks, which cannot match the same key again, to
        // the final return. Both paths give the same result.
        String loc_key = intent.getStringExtra("action_loc_key");

        // GMA formats no args and yields the same fixed string as the privacy default.
        if ("GMA".equals(loc_key)) {
            return ctxWrapper.getString(StringRes.push_gma);
        }
        if ("GIA".equals(loc_key)) {
            String senderName = intent.getStringExtra("arg1");
            String senderEmail = intent.getStringExtra("arg2");

            // The arg extras fill the template's placeholders in the order passed here. A missing
            // extra is passed on as null rather than rejected.
            return ctxWrapper.getString(StringRes.push_gia, senderName, senderEmail);
        }
        if ("MIA".equals(loc_key)) {
            String meetName = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");

            text = ctxWrapper.getString(StringRes.push_mia, meetName);
        }
        if ("MAA".equals(loc_key)) {
            String memberName = intent.getStringExtra("arg2");
            String memberEmail = intent.getStringExtra("arg3");
            // MAA reads arg1 last but passes it first, so the template order is arg1, arg2, arg3.
            String newMeetName = intent.getStringExtra("arg1");

            text = ctxWrapper.getString(StringRes.push_maa, newMeetName, memberName, memberEmail);
        }
        if ("MCA".equals(loc_key)) {
            String memberName = intent.getStringExtra("arg2");
            intent.getStringExtra("arg3");

            text = ctxWrapper.getString(StringRes.push_mca, memberName);
        }
        if ("MDA".equals(loc_key)) {
            String memberName = intent.getStringExtra("arg1");
            String memberEmail = intent.getStringExtra("arg2");
            String meetName = intent.getStringExtra("arg3");

            text = ctxWrapper.getString(StringRes.push_mda, memberName, memberEmail, meetName);
        }
        if ("MUA".equals(loc_key)) {
            String updaterName = intent.getStringExtra("arg2");
            String meetName = intent.getStringExtra("arg3");

            text = ctxWrapper.getString(StringRes.push_mua, updaterName, meetName);
        }
        // MVA and MHA share one template, filled from arg1, arg2 and arg3 in that order.
        if ("MVA".equals(loc_key) || "MHA".equals(loc_key)) {
            String accountName = intent.getStringExtra("arg1");
            String meetNumber = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_mva, accountName, meetNumber, intent.getStringExtra("arg3"));
        }
        if ("SFA".equals(loc_key)) {
            String sharerName = intent.getStringExtra("arg1");
            return ctxWrapper.getString(StringRes.push_sfa, sharerName);
        }
        if ("SAA".equals(loc_key)) {
            String sharerName = intent.getStringExtra("arg1");
            String fileName = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_saa, sharerName, fileName);
        }
        if ("SHA".equals(loc_key)) {
            String fileName = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_sha, fileName);
        }
        if ("SSA".equals(loc_key)) {
            String accountName = intent.getStringExtra("arg1");
            String meetNumber = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_ssa, accountName, meetNumber);
        }
        if ("SCA".equals(loc_key)) {
            String fileName = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_sca, fileName);
        }
        if ("SDA".equals(loc_key)) {
            String fileName = intent.getStringExtra("arg1");
            String sharerName = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_sda, fileName, sharerName);
        }
        if ("SEA".equals(loc_key)) {
            String accountName = intent.getStringExtra("arg1");
            String meetNumber = intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_sea, accountName, meetNumber);
        }
        if ("SGA".equals(loc_key)) {
            String sharerName = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            return ctxWrapper.getString(StringRes.push_sga, sharerName);
        }
        // ACA builds its name in three steps. First it tries arg1. If arg1 is empty, it uses a
        // name parsed from the request JSON. If that is also empty, it uses a fixed fallback
        // string. For example, arg1 empty and a peer sip address whose primary part is empty but
        // whose secondary part is set gives push_aca filled with the secondary part.
        if ("ACA".equals(loc_key)) {
            String message = intent.getStringExtra("arg1");
            if (StringUtils.isEmpty(message)) {
                message = getNameFromSipAddress(intent);
            }
            if (StringUtils.isEmpty(message)) {
                message = ctxWrapper.getString(StringRes.push_aca_fallback);
            }
            return ctxWrapper.getString(StringRes.push_aca, message);
        }

        if ("BEA".equals(loc_key)) {
            String boardTitle = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_bea, boardTitle);
        }

        // Task keys form one else-if chain. The value in the template comes from arg1, arg2, arg3
        // or arg4 depending on the key, as read in each branch.
        if ("TCRA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_tcra, task);
        } else if ("TUPA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            String updater = intent.getStringExtra("arg3");
            text = ctxWrapper.getString(StringRes.push_tupa, task, updater);
        } else if ("TDLA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            String updater = intent.getStringExtra("arg3");
            text = ctxWrapper.getString(StringRes.push_tdla, task, updater);
        } else if ("TASA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_tasa, task);
        } else if ("TDDA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            String creator = intent.getStringExtra("arg3");
            text = ctxWrapper.getString(StringRes.push_tdda, task, creator);
        } else if ("TCPA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_tcpa, task);
        } else if ("TCMA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            String state = intent.getStringExtra("arg3");
            // TCMA passes arg3 as the second template value after the task from arg1.
            text = ctxWrapper.getString(StringRes.push_tcma, task, state);
        } else if ("TATA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_tata, task);
        } else if ("TRMA".equals(loc_key)) {
            // TRMA fills its template from arg2, not from arg1 as most task keys do.
            String message = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_trma, message);
        } else if ("TRPA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_trpa, task);
        } else if ("TDAA".equals(loc_key)) {
            String message = intent.getStringExtra("arg2");
            // The parsed arg4 only gates this branch: the text carries arg2 alone. A null parse
            // leaves text null, so the method returns null for this key.
            Object s = DateFormatter.parse(intent.getStringExtra("arg4"));
            if (s != null)
                text = ctxWrapper.getString(StringRes.push_tdaa, message);
        }

        // Binder keys mostly take arg1 as the first template value. BDA, BJA, BLA, BCA and BFDA
        // also pass arg2 as a second value.
        if ("BIA".equals(loc_key)) {
            String bindername = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_bia, bindername);
        }
        if ("BDA".equals(loc_key)) {
            String accountName = intent.getStringExtra("arg1");
            String meetNumber = intent.getStringExtra("arg2");

            text = ctxWrapper.getString(StringRes.push_bda, accountName, meetNumber);
        }
        if ("BJA".equals(loc_key)) {
            String peerName = intent.getStringExtra("arg1");
            String peerEmail = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_bja, peerName, peerEmail);
        }
        if ("BLA".equals(loc_key)) {

            String peerName = intent.getStringExtra("arg1");
            String totalCount = intent.getStringExtra("arg2");

            // BLA passes arg2 as a string straight into the template, with no numeric parsing.
            text = ctxWrapper.getString(StringRes.push_bla, peerName, totalCount);
        }
        if ("CIA".equals(loc_key)) {

            String name = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_cia, name);
        }
        if ("BCA".equals(loc_key)) {

            String peerName = intent.getStringExtra("arg1");
            String peerEmail = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_bca, peerName, peerEmail);
        }
        if ("BAA".equals(loc_key)) {

            String accountName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_baa, accountName);
        }
        if ("BFA".equals(loc_key)) {

            String accountName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_bfa, accountName);
        }
        if ("BFDA".equals(loc_key)) {

            String newBindername = intent.getStringExtra("arg1");
            String oldeBindername = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_bfda, newBindername, oldeBindername);
        }
        if ("BPA".equals(loc_key)) {

            String accountName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_bpa, accountName);
        }
        if ("BVA".equals(loc_key)) {

            String accountName = intent.getStringExtra("arg1");

            text = ctxWrapper.getString(StringRes.push_bva, accountName);
        }
        if ("BMA".equals(loc_key)) {

            String authorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_bma, authorName);
        }
        if ("BNA".equals(loc_key)) {

            String authorName = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_bna, authorName);
        }
        // PDA and PCA below take a name and an email from arg1 and arg2. PA and PAA take only
        // arg1.
        if ("PA".equals(loc_key)) {
            String sharerName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_pa, sharerName);
        }
        if ("PDA".equals(loc_key)) {
            String authorName = intent.getStringExtra("arg1");
            String authorEmail = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_pda, authorName, authorEmail);
        }
        if ("PCA".equals(loc_key)) {
            String authorName = intent.getStringExtra("arg1");
            String authorEmail = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_pca, authorName, authorEmail);
        }
        if ("PAA".equals(loc_key)) {
            String authorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_paa, authorName);
        }
        if ("TIA".equals(loc_key)) {
            String creatorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_tia, creatorName);
        }
        if ("TAA".equals(loc_key)) {
            String acceptorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_taa, acceptorName);
        }
        if ("CJA".equals(loc_key)) {
            String authorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_cja, authorName);
        }
        if ("CLA".equals(loc_key)) {
            String authorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_cla, authorName);
        }
        if ("CDA".equals(loc_key)) {
            String authorName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_cda, authorName);
        }
        // In this chain PPA is the one case whose template gets arg1 before arg2, although arg2 is
        // read first.
        if ("LSA".equals(loc_key)) {
            String liveName = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_lsa, liveName);
        } else if ("PPA".equals(loc_key)) {
            String senderName = intent.getStringExtra("arg2");
            String meetNumber = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_ppa, meetNumber, senderName);
        } else if ("FRA".equals(loc_key)) {
            String sender = intent.getStringExtra("arg1");
            String msg = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_fra, sender, msg);
        } else if ("FRAA".equals(loc_key)) {
            String sender = intent.getStringExtra("arg1");
            // FRAA reuses the push_baa template that BAA also uses, filled with arg1.
            text = ctxWrapper.getString(StringRes.push_baa, sender);
        } else if ("FAA".equals(loc_key)) {
            String sender = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_faa, sender);
        } else if ("FPA".equals(loc_key)) {
            String sender = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_fpa, sender);
        } else if ("FCA".equals(loc_key)) {
            String sender = intent.getStringExtra("arg1");
            text = ctxWrapper.getString(StringRes.push_fca, sender);
        } else if ("FDDA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            String creator = intent.getStringExtra("arg3");
            // FDDA takes the task from arg1 and the creator from arg3, the same layout as TDDA.
            text = ctxWrapper.getString(StringRes.push_fdda, task, creator);
        } else if ("FDAA".equals(loc_key)) {
            String message = intent.getStringExtra("arg2");
            // FDAA gates on arg4 exactly as TDAA does and reuses the push_tdaa template, so a null
            // parse also leaves text null here.
            Object duedate = DateFormatter.parse(intent.getStringExtra("arg4"));
            if (duedate != null)
                text = ctxWrapper.getString(StringRes.push_tdaa, message);
        }
        // FCRA, FASA, FRMA, FCPA and FRPA reuse the task templates of TCRA, TASA, TRMA, TCPA and
        // TRPA with the same arg positions. FTDA has its own template.
        if ("FCRA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_tcra, task);
        } else if ("FASA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_tasa, task);
        } else if ("FRMA".equals(loc_key)) {
            String message = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_trma, message);
        } else if ("FCPA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_tcpa, task);
        } else if ("FRPA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_trpa, task);
        } else if ("FTDA".equals(loc_key)) {
            String task = intent.getStringExtra("arg1");
            intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_ftda, task);
        }
        // PMA, TRAA and TREA produce fixed strings that read no args.
        if ("PMA".equals(loc_key)) {
            text = ctxWrapper.getString(StringRes.push_pma);
        }
        if ("MRA".equals(loc_key)) {
            String accountId = intent.getStringExtra("arg1");
            String accountName = intent.getStringExtra("arg2");
            // MRA puts only the account name from arg2 into the template.
            text = ctxWrapper.getString(StringRes.push_mra, accountName);
        }
        if ("BOA".equals(loc_key)) {
            String boardTitle = intent.getStringExtra("arg1");
            String message = intent.getStringExtra("arg2");
            text = ctxWrapper.getString(StringRes.push_boa, boardTitle, message);
        }
        if ("TRAA".equals(loc_key)) {
            text = ctxWrapper.getString(StringRes.push_traa);
        }
        if ("TRSA".equals(loc_key)) {
            String name = intent.getStringExtra("arg1");
            // TRSA takes the name from arg1 and the task from arg4. TRUA below also takes its task
            // from arg4.
            String task = intent.getStringExtra("arg4");
            text = ctxWrapper.getString(StringRes.push_trsa, name, task);
        }
        if ("TRUA".equals(loc_key)) {
            String task = intent.getStringExtra("arg4");
            text = ctxWrapper.getString(StringRes.push_trua, task);
        }
        if ("TREA".equals(loc_key)) {
            text = ctxWrapper.getString(StringRes.push_trea);
        }
        // Still null here when no branch matched action_loc_key, or when a date gate failed.
        return text;
    }

    /**
     * Maps original_loc_key to a generic string so a private push shows no names or content.
     * Several keys share one string. For example, PCM, BCM and any unknown key give the same
     * push_gma text that GMA shows. BNM and BVM both give privacy_bnm, and TCRM, TRPM, TCPM and
     * TATM all give privacy_tatm. These strings take no format args and are read from ctx
     * directly.
     */
    private static String getOriginalMessageText(Context ctx, Intent intent) {
        String original_loc_key = intent.getStringExtra("original_loc_key");
        switch (original_loc_key) {
            case "PCM":
            case "BCM":
                return ctx.getString(StringRes.push_gma);
            case "PM":
            case "BMM":
            case "LSM":
            case "BEM":
            case "BFM":
                return ctx.getString(StringRes.privacy_pm);

            case "MIM":
            case "PMM":
                return ctx.getString(StringRes.privacy_mim);

            case "PAM":

                return ctx.getString(StringRes.privacy_pam);

            case "MUM":
                return ctx.getString(StringRes.privacy_mum);
            case "MAM":
                return ctx.getString(StringRes.privacy_mam);
            case "MCM":
                return ctx.getString(StringRes.privacy_mcm);
            case "MDM":
                return ctx.getString(StringRes.privacy_mdm);
            case "BNM":
                return ctx.getString(StringRes.privacy_bnm);
            case "BVM":
                return ctx.getString(StringRes.privacy_bnm);
            case "BPM":
                return ctx.getString(StringRes.privacy_bpm);
            case "MHM":
            case "MVM":
                return ctx.getString(StringRes.privacy_mhm);
            case "TDAM":
                return ctx.getString(StringRes.privacy_tdam);
            case "TCRM":
            case "TRPM":
            case "TCPM":
            case "TATM":
                return ctx.getString(StringRes.privacy_tatm);

            case "TRMM":

                return ctx.getString(StringRes.privacy_trmm);

            case "TASM":

                return ctx.getString(StringRes.privacy_tasm);


            default:
                return ctx.getString(StringRes.push_gma);
        }
    }

    /**
     * Walks the request extra as JSON along object, then user, then call_logs, then the first
     * entry, then peer, then sip_address. It returns the parsed primary part of that address, else
     * the secondary part, else an empty string. An empty or absent request skips parsing and
     * returns the empty string at once.
     */
    private static String getNameFromSipAddress(Intent intent) {
        String request = intent.getStringExtra("request");

        Log.i(logTag, "getNameFromSipAddress: request={}", request);
        String title = "";
        if (!StringUtils.isEmpty(request)) {
            try {
                // With org.json, getJSONObject, getJSONArray and getString throw JSONException
                // when a key is missing or has the wrong type. So any missing level lands in the
                // catch below rather than in the null checks.
                JSONObject jsonObj = new JSONObject(request);
                JSONObject jsonObject = jsonObj.getJSONObject("object");
                if (jsonObject != null) {
                    JSONObject userObject = jsonObject.getJSONObject("user");
                    if (userObject != null) {
                        JSONArray callLogJsonArray = userObject.getJSONArray("call_logs");
                        // Only the first call log entry is consulted; later entries are ignored.
                        if (callLogJsonArray != null && callLogJsonArray.length() > 0) {
                            JSONObject callLogObject = callLogJsonArray.getJSONObject(0);
                            if (callLogObject != null) {
                                JSONObject peerJson = callLogObject.getJSONObject("peer");
                                if (peerJson != null) {
                                    String sipAddress = peerJson.getString("sip_address");
                                    if (!StringUtils.isEmpty(sipAddress)) {
                                        // The primary part takes precedence. The secondary part is
                                        // used only when the primary part is empty, and title
                                        // stays empty when both are.
                                        SipAddressParser.ParsedAddress parsedAddress = SipAddressParser.parse(sipAddress);
                                        if (!StringUtils.isEmpty(parsedAddress.primary)) {
                                            title = parsedAddress.primary;
                                        } else if (!StringUtils.isEmpty(parsedAddress.secondary)) {
                                            title = parsedAddress.secondary;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // The exception is only printed. title is assigned only as the last step inside
                // the try, so any parse failure returns the empty string, and the ACA branch then
                // moves on to its fallback text.
                e.printStackTrace();
            }
        }
        return title;
    }

    /**
     * Logs the call and returns the result of preProcessNotification unchanged.
     */
    public static boolean isValidRemoteNotification(Intent intent) {
        Log.d(logTag, "isValidRemoteNotification called.");
        return preProcessNotification(intent);
    }

    /**
     * Logs the call and returns the same text as getMessageText, including null for unknown keys.
     */
    public static String getNotificationMessageText(Context ctx, Intent intent) {
        Log.d(logTag, "getNotificationMessageText called.");
        return getMessageText(ctx, intent);
    }

    /**
     * A push must pass three checks in order: it has the "belrazo" extra, it is not for the board
     * in the pending callback, and it belongs to a signed-in user. The first failure returns
     * false.
     */
    public static boolean preProcessNotification(Intent intent) {
        // Order matters. isBelrazoMessage rejects a null intent and an intent without extras
        // first. isMyNotification reads the intent without its own null check, so it relies on
        // running after the earlier checks.
        Log.d(logTag, "preProcessMXNotification called.");
        if (!isBelrazoMessage(intent)){
            Log.w(logTag, "preProcessMXNotification, not a Belrazo Notification");
            return false;
        }

        if (!isOtherBoardMessage(intent)){
            Log.w(logTag, "preProcessMXNotification, not a valid Belrazo Notification");
            return false;
        }

        if (!isMyNotification(intent)){
            Log.w(logTag, "preProcessMXNotification, not a my Belrazo Notification");
            return false;
        }

        return true;
    }

    /**
     * Fails, with a debug log, for a null intent, an intent with no extras, or extras with no
     * string under the belrazo key.
     */
    public static boolean isBelrazoMessage(Intent intent) {
        if (intent == null) {
            Log.d(logTag, "isBelrazoMessage, intent is null");
            return false;
        }
        /*
         * Checks if belrazo key exists.
         */
        String is_belrazo = null;
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(logTag, "isBelrazoMessage, no extras");
            return false;
        } else {
            Log.d(logTag, "isBelrazoMessage extras=" + extras);
            // Only the presence of the "belrazo" key counts. Any non-null value, even an empty one,
            // passes.
            is_belrazo = extras.getString("belrazo", null);
        }
        if (is_belrazo == null) {
            Log.d(logTag, "isBelrazoMessage, not a Belrazo Notification, is_belrazo=" + is_belrazo);
            return false;
        }

        return true;
    }

    /**
     * Returns false, which makes preProcessNotification drop the push, only in one case. board_id
     * must be non-empty, a pending callback binder must exist, and the two board ids must be
     * equal. A push with no board_id, or with no pending callback, always passes.
     */
    public static boolean isOtherBoardMessage(Intent intent) {
        if (intent == null) {
            return false;
        }

        if (intent.getExtras() == null) {
            return false;
        }

        final String boardId = intent.getStringExtra("board_id");
        // The binder comes from ApplicationDelegate on every call. When it is null, no board is
        // excluded.
        final UserBinder binder = ApplicationDelegate.getInstance().getPendingCallback();

        if (!TextUtils.isEmpty(boardId) && binder != null && TextUtils.equals(boardId, binder.getBoardId())) {
            return false;
        }

        return true;
    }

    /**
     * Works in one of two modes. With site names enabled, it lists all accounts. An empty list
     * accepts any id. Otherwise userId must equal one account's user id, so an empty userId is
     * rejected when at least one account exists. For example, userId "u2" with accounts "u1" and
     * "u2" gives true, and "u3" gives false. Without site names, only the last login user id is
     * compared.
     */
    public static boolean isMessageForCurrentUser(String userId) {
        boolean isMine = false;
        if (AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext())) {
            final AccountListInteractor model = new AccountListInteractor();
            List<AccountEntity> entities = model.listFlows();
            if (entities.size() > 0) {
                for (AccountEntity entity : entities) {
                    // The loop stops at the first account whose user id matches. An empty userId
                    // never matches any account.
                    if (!TextUtils.isEmpty(userId) && TextUtils.equals(userId, entity.getUserId())) {
                        isMine = true;
                        break;
                    }
                }
                if(!isMine) {
                    Log.w(logTag, "Multi accounts: get message didn't belong to current logged in user.");
                    return false;
                }
            }
        } else {
            // In single-account mode an empty or null userId is accepted. A non-empty id must
            // equal the last login user id exactly, and is rejected when that id is null.
            if (!TextUtils.isEmpty(userId) && !userId.equals(ApplicationDelegate.getLastLoginUserId())) {
                Log.w(logTag, "Get message didn't belong to current logged in user.");
                return false;
            }
        }
        return true;
    }

    public static boolean isMyNotification(Intent intent){
        // A missing user_id extra gives null, which isMessageForCurrentUser treats as an empty id.
        String userId = intent.getStringExtra("user_id");
        boolean isMine = isMessageForCurrentUser(userId);
        return isMine;
    }

    public static boolean hasPrivacyFlag(Intent intent){
        // Boolean.valueOf(String) is true only for "true" in any letter case, so "1", "yes" or a
        // missing extra all give false. A flag stored as a boolean instead of a string reads as
        // null from getStringExtra and also counts as false.
        return (intent.hasExtra("is_privacy")&& Boolean.valueOf(intent.getStringExtra("is_privacy")));
    }

}
