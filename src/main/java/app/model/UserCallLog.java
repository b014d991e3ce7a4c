/*
 * Call-record entity whose fields are read from the store by property name. Call id and session
 * key are kept in fields once read, and equality and hashing use the call id alone, unlike
 * BinderEntity's id pair.
 */
package app.model;

import util.StringUtils;

/**
 * 用户通话记录
 */
public class UserCallLog extends BinderEntity {
    private String callId;
    private String sessionKey;

    public String getCallId() {
        // Read again only while the kept value is empty, so an empty store result is retried and a
        // found id stays fixed even if the entity's ids are later changed.
        if (StringUtils.isEmpty(callId)) {
            callId = super.getString("call_id");
        }
        return callId;
    }

    public String getSessionKey() {
        if (StringUtils.isEmpty(sessionKey)) {
            sessionKey = super.getString("session_key");
        }
        return sessionKey;
    }

    /**
     * Equality compares only the call id. hashCode also uses only the call id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserCallLog log = (UserCallLog) o;
        return StringUtils.equals(getCallId(), log.getCallId());
    }

    @Override
    public int hashCode() {
        // Matches equals: two logs with the same call id hash alike whatever their entity ids.
        String id = getCallId();
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Each getter here may query the store; sessionKey is printed as meetId and status as
        // callState.
        return "UserCallLog{"
                + "sequence='" + getSequence() + '\''
                + ", meetId='" + getSessionKey() + '\''
                + ", callState='" + getStatus() + '\''
                + ", callType='" + getType() + '\''
                + ", clientType='" + getClientType() + '\''
                + ", peerClientType='" + getPeerClientType() + '\''
                + ", peerUserId='" + getPeerUserId() + '\''
                + '}';
    }

    public long getStartTime() {
        return super.getLong("start_time");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getClientType() {
        return super.getInt("client_type");
    }

    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getString("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getString("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getString("peer_sip_address");
    }

    public String getPeerUserId() {
        return super.getString("peer_user_id");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }
}
