/*
 * Presents one group's JSON description as an OrgConfig. The constructor fills three settings
 * stores: app settings from a name-to-value object built from the tags array, user settings from
 * group_caps, and org settings from group_settings. Integration flags and the web app id are
 * parsed from the integrations array only when first asked for. The listener methods and
 * setGroupId do nothing, so the object reflects only the JSON it was built with.
 */
package app.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.BinderSdkApi;
import app.util6.JsonUtils;

public final class GroupInfo extends OrgConfig {

	/**
	 * Kept exactly as passed in, and read by getOrgDomain.
	 */
	private final String groupId;

	private final JSONObject json;

	private final JSONArray integrations;

	private final JSONObject tags;

	/**
	 * A null value means integrations are not parsed yet; parseIntegrations sets all three flags
	 * together.
	 */
	private Boolean wechatEnabled = null;

	private Boolean whatsappEnabled = null;

	private Boolean lineEnabled = null;

	/**
	 * Set only by a GROUP_INTEGRATION_LOCAL entry that has a webapp object.
	 */
	private String integrationAppId;

	public GroupInfo(BinderSdkApi apiClient, String groupId, JSONObject json) {
		super(apiClient, "");
		this.groupId = groupId;
		this.json = json;
		integrations = JsonUtils.optArray(json, "integrations");
		// Tags must be built before appSettings.setJson, which reads them.
		tags = buildTags();

		// load tags, caps and settings
		appSettings.setJson(tags);
		userSettings.setJson(JsonUtils.optObject(json, "group_caps"));
		orgSettings.setJson(JsonUtils.optObject(json, "group_settings"));
	}

	/**
	 * Flattens tag entries of the form {name, string_value} into one object; with a duplicate name
	 * the later entry wins, and entries that are not objects are skipped.
	 */
	private JSONObject buildTags() {
		int i = 0;
		JSONObject result = new JSONObject();
		JSONArray tagsJsonArray = JsonUtils.optArray(json, "tags");
		int len = tagsJsonArray.length();
		try {
			while (i < len) {
				JSONObject object = tagsJsonArray.optJSONObject(i);
				if (object != null) {
					result.putOpt(object.optString("name"), object.optString("string_value"));
				}

				i++;
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void parseIntegrations() {
		// Resets all flags to false first, so a type absent from the array reads as false rather
		// than unparsed.
		wechatEnabled = Boolean.FALSE;
		whatsappEnabled = Boolean.FALSE;
		lineEnabled = Boolean.FALSE;
		final int len = integrations.length();
		for (int i = 0; i < len; i++) {
			JSONObject integration = integrations.optJSONObject(i);
			if (integration != null) {
				String integrationType = integration.optString("type");
				// Integration types are compared ignoring case.
				if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(integrationType)) {
					wechatEnabled = Boolean.TRUE;
				} else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(integrationType)) {
					whatsappEnabled = Boolean.TRUE;
				} else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(integrationType)) {
					lineEnabled = Boolean.TRUE;
				} else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(integrationType)) {
					JSONObject webapp = integration.optJSONObject("webapp");
					if (webapp != null) {
						integrationAppId = webapp.optString("id");
					}
				}
			}
		}
	}

	@Override
	public void addListener(OrgListener listener) {
	}

	@Override
	public String getEmail() {
		// Reads the email at client_support.user.email.
		return JsonUtils.optObject(JsonUtils.optObject(json, "client_support"), "user").optString("email");
	}

	@Override
	public String getGroupCaps() {
		return json == null ? "" : JsonUtils.optObject(json, "group_caps").toString();
	}

	@Override
	public String getGroupSettings() {
		return json == null ? "" : JsonUtils.optObject(json, "group_settings").toString();
	}

	@Override
	public String getGroupTags() {
		return tags == null ? "" : tags.toString();
	}

	@Override
	public String getName() {
		return json.optString("name");
	}

	@Override
	public String getOrgId() {
		return json.optString("id");
	}

	/** The domain the org was read from (/group of it), which the constructor keeps as groupId. */
	@Override
	public String getOrgDomain() {
		// A URL-like id yields just its host, for example the host part of a value containing
		// "://"; anything else is returned unchanged.
		return groupId != null && groupId.contains("://") ? android.net.Uri.parse(groupId).getHost() : groupId;
	}

	@Override
	public String getSupportEmail() {
		return JsonUtils.optObject(JsonUtils.optObject(json, "support"), "user").optString("email");
	}

	@Override
	public final int getSubscriptionStatus() {
		String subscriptionStatus = json.optString("status");
		// Uses an exact, case-sensitive match: "GROUP_EXPIRED_SUBSCRIPTION" gives 300, and an
		// unknown or missing status gives 0.
		if ("GROUP_NORMAL_SUBSCRIPTION".equals(subscriptionStatus)) {
			return 100;

		} else if ("GROUP_CANCELED_SUBSCRIPTION".equals(subscriptionStatus)) {
			return 200;

		} else if ("GROUP_EXPIRED_SUBSCRIPTION".equals(subscriptionStatus)) {
			return 300;

		} else {
			return 0;
		}
	}

	@Override
	public String getWebappId() {
		// Parses again on every call for as long as no local web app id has been found.
		if (TextUtils.isEmpty(integrationAppId)) {
			parseIntegrations();
		}

		return integrationAppId;
	}

	@Override
	public boolean hasLineIntegration() {
		// Parses on the first call only; later calls reuse the stored flag.
		if (lineEnabled == null) {
			parseIntegrations();
		}

		return lineEnabled;
	}

	@Override
	public boolean hasWechatIntegration() {
		if (wechatEnabled == null) {
			parseIntegrations();
		}

		return wechatEnabled;
	}

	@Override
	public boolean hasWhatsappIntegration() {
		if (whatsappEnabled == null) {
			parseIntegrations();
		}

		return whatsappEnabled;
	}

	@Override
	public void removeListener(OrgListener listener) {
	}

	@Override
	public void setGroupId(String groupId) {
	}
}
