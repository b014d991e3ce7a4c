package resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.AccountEntity;
import app.resource.LoadResult;

/**
 * The result of logging in to several domains at once: the accounts logged in, the one made
 * active, the one switched to, and the error of each domain that failed.
 */
public class DomainLoadResult extends LoadResult<List<AccountEntity>> {
    private final Map<String, LoadResult<String>> errors = new HashMap<>();
    private AccountEntity activeAccount;
    private AccountEntity switchedAccount;

    public DomainLoadResult(LoadState state) {
        super(state);
    }

    public DomainLoadResult(LoadState state, int errorCode) {
        super(state, errorCode);
    }

    public DomainLoadResult(List<AccountEntity> accounts, LoadState state) {
        super(accounts, state);
    }

    public Map<String, LoadResult<String>> getErrors() {
        return errors;
    }

    public AccountEntity getActiveAccount() {
        return activeAccount;
    }

    public void setActiveAccount(AccountEntity account) {
        activeAccount = account;
    }

    public AccountEntity getSwitchedAccount() {
        return switchedAccount;
    }

    public void setSwitchedAccount(AccountEntity account) {
        switchedAccount = account;
    }
}
