/*
 * Looks up the SSO option for a domain through the terms loader and, once it arrives, fetches the
 * org configuration for the same domain from the session's message cache. The option, the config
 * and the config's org id are kept in LiveData fields that the getters read back. The caller's
 * listener hears success only after both lookups succeed, and it gets any error from either step;
 * a null listener is allowed. Each getter returns null until its fetch has succeeded.
 */
package app.util5;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.belrazo.util.Log;

import app.meet3.ResultListener;
import app.model.OrgConfig;
import app.model.SsoOption;
import app.sync.SessionManager;
import app.core.TermsManager;

public class SsoViewModel extends AndroidViewModel
{
  private final androidx.lifecycle.MutableLiveData<SsoOption> ssoOptionLiveData = new androidx.lifecycle.MutableLiveData<>();

  private final androidx.lifecycle.MutableLiveData<String> orgIdLiveData = new androidx.lifecycle.MutableLiveData<>();

  private final androidx.lifecycle.MutableLiveData<OrgConfig> groupLiveData = new androidx.lifecycle.MutableLiveData<>();


  public SsoViewModel( final Application application )
  {
    super( application );
  }


  /**
   * The SSO option is stored before the org lookup starts, so getSsoOption returns it even when
   * the org step later fails.
   */
  public void fetchSsoOption2( String domain, ResultListener<SsoOption> resultListener )
  {
    Log.d( "M0SSOViewModel", "fetchSsoOption(), domain={}", domain );

    TermsManager.getInstance().getTermsLoader().querySsoOption( domain, new ResultListener<SsoOption>()
    {
      @Override
      public void onSuccess( SsoOption ssoOption )
      {
        Log.d( "M0SSOViewModel", "fetchSsoOption() onCompleted, {}", ssoOption );

        // setValue, not postValue, is used here, so this callback has to run on the main thread.
        ssoOptionLiveData.setValue( ssoOption );

        // Get group object
        fetchGroupObject3( domain, new ResultListener<String>()
        {
          @Override
          public void onSuccess( String orgId )
          {
            // The org id from the second step is not passed on; the caller receives the SSO option
            // from the first step.
            if ( resultListener != null )
              resultListener.onSuccess( ssoOption );
          }

          @Override
          public void onError2( int errorCode, String errorMessage )
          {
            if ( resultListener != null )
              resultListener.onError2( errorCode, errorMessage );
          }
        } );
      }

      @Override
      public void onError2( int errorCode, String errorMessage )
      {
        Log.e( "M0SSOViewModel", "fetchSsoOption() onError, errorCode={}, message={}", errorCode,
            errorMessage );

        if ( resultListener != null )
          resultListener.onError2( errorCode, errorMessage );
      }
    } );
  }


  public SsoOption getSsoOption()
  {
    return ssoOptionLiveData.getValue();
  }


  //////////////////////////////////////////////////////////////////////
  // Fetch org id by domain
  //////////////////////////////////////////////////////////////////////
  public void fetchGroupObject3( String domain, ResultListener<String> resultListener )
  {
    // Can also be called on its own; on success it stores the whole config and its org id before
    // it notifies the listener.
    Log.d( "M0SSOViewModel", "fetchGroupObject(), domain={}", domain );

    SessionManager.getInstance().getMessageCache().fetchOrgConfig( domain, new ResultListener<OrgConfig>()
    {
      @Override
      public void onSuccess( OrgConfig orgConfig )
      {
        Log.d( "M0SSOViewModel", "fetchOrgId() onCompleted" );

        groupLiveData.setValue( orgConfig );
        // orgConfig must be non-null here, since getOrgId is called on it without a check.
        orgIdLiveData.setValue( orgConfig.getOrgId() );

        if ( resultListener != null )
          resultListener.onSuccess( orgConfig.getOrgId() );
      }

      @Override
      public void onError2( int errorCode, String errorMessage )
      {
        Log.e( "M0SSOViewModel", "fetchOrgId() onError, errorCode={}, message={}", errorCode,
            errorMessage );

        if ( resultListener != null )
          resultListener.onError2( errorCode, errorMessage );
      }
    } );
  }


  public OrgConfig getGroupObject()
  {
    return groupLiveData.getValue();
  }

  public String getOrgId()
  {
    return orgIdLiveData.getValue();
  }
}
