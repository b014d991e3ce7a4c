package telephony;

import app.model.UserCallLog;
import callinfo.PbxCallInfo;

/** The call log a PBX call was read from, as the log updates name it: by its id. */
public class CallLogMapper {
    public static UserCallLog toUserCallLog(PbxCallInfo call) {
        UserCallLog log = new UserCallLog();
        log.setId(call.getLogId());
        return log;
    }
}
